// Stand-in for the QQ SDK.
package com.tencent.tauth;

/**
 * Carries no error code or message in this stub, unlike the QQ SDK's UiError, which has public
 * errorCode, errorMessage and errorDetail fields.
 */
public class UiError {
}
