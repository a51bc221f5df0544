/*
 * Receives WeChat's sign-in reply as an activity. onCreate passes its launching intent to the
 * shared IWXAPI, which calls onResp back on this activity. onResp forwards the authorization code,
 * app id, secret and error code to WeChatAuthProvider.
 */
package com.tencent.tac.authorization.oauth2;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tac.social.SocialWeChat;

/**
 * Hands WeChat's reply to WeChatAuthProvider; the app's .wxapi.WXEntryActivity points here.
 */
public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocialWeChat.getInstance(this).getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Replies of any other type are dropped without a call to the provider.
        if (resp instanceof SendAuth.Resp) {
            SocialWeChat socialWeChat = SocialWeChat.getInstance(this);
            WeChatAuthProvider.setAuthorizationCode(((SendAuth.Resp) resp).code, socialWeChat.getAppId(),
                    socialWeChat.getAppSecret(), resp.errCode);
        }
        // The activity finishes on every reply, so it never stays on screen.
        finish();
    }
}
