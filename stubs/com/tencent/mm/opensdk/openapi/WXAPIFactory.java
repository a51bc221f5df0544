// Stand-in for the WeChat SDK.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        Context appContext = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                appContext.startActivity(new Intent("com.tencent.mm.opensdk.action.SEND_AUTH")
                        .putExtra("appId", appId)
                        .putExtra("scope", auth.scope)
                        .putExtra("state", auth.state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Here any intent gives a SendAuth.Resp and true, while the WeChat SDK returns
                // false for an intent not from WeChat.
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra("code");
                resp.errCode = intent.getIntExtra("errCode", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
