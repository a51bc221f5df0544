// Stand-in for the WeChat SDK.
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty here, while the WeChat SDK's BaseReq carries transaction and openId and declares getType
 * and checkArgs.
 */
public abstract class BaseReq {
}
