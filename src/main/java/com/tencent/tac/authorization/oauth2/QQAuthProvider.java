/*
 * Signs a user in through the QQ SDK and fetches their profile, turning the SDK's IUiListener
 * callbacks into QCloudResultListener results. signIn starts the SDK login with a wrapper kept in
 * a field, and the host activity must then pass its results to handleActivityResult so the SDK can
 * reach that wrapper, which builds OAuth2Credentials from the JSON reply. getUserInfo loads the
 * given credentials into the shared Tencent API object and, only if its token has a valid session,
 * requests the profile and converts the reply into TACOpenUserInfo.
 */
package com.tencent.tac.authorization.oauth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.social.SocialQQ;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQAuthProvider {

    public static final String PLATFORM = "QQ";

    private static final String DEFAULT_SCOPE = "get_simple_userinfo";

    private Context mContext;
    private Tencent mTencent;
    private UILoginListenerWrapper tencentUiListener;

    /**
     * Subclasses supply convert, and the base class routes each SDK callback to the listener: a
     * JSONObject result is converted and passed to onSuccess, any other result object gives a "qq
     * json error" service failure, and an SDK error gives onFailure with both exceptions null.
     */
    private abstract static class UIListenerWrapper<T> implements IUiListener {
        private final QCloudResultListener<T> customListener;

        UIListenerWrapper(QCloudResultListener<T> listener){
            customListener = listener;
        }

        protected abstract T convert(JSONObject response);

        @Override
        public void onComplete(Object o) {
            if(o instanceof JSONObject){
                customListener.onSuccess(convert((JSONObject) o));
            } else {
                customListener.onFailure(null, new QCloudServiceException("qq json error"));
            }
        }

        @Override
        public void onError(UiError uiError) {
            customListener.onFailure(null, null);
        }

        /**
         * A cancel reaches no listener method, so a caller waiting on a cancelled login or request
         * gets no callback at all.
         */
        @Override
        public void onCancel() {

        }
    }

    private static class UILoginListenerWrapper extends UIListenerWrapper<OAuth2Credentials>{

        UILoginListenerWrapper(QCloudResultListener<OAuth2Credentials> listener){
            super(listener);
        }
        @Override
        protected OAuth2Credentials convert(JSONObject response) {
            // Missing fields become empty strings, and a missing expires_in becomes 0; the start
            // time is the device clock when the reply is converted, not when the login began.
            return new OAuth2Credentials.Builder()
                    .accessToken(response.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(response.optLong("expires_in"))
                    .openId(response.optString("openid"))
                    .scope(DEFAULT_SCOPE)
                    .platform(PLATFORM)
                    .build();
        }
    }

    private static class UIUserInfoListenerWrapper extends UIListenerWrapper<TACOpenUserInfo>{

        private QQToken qqToken;

        UIUserInfoListenerWrapper(QQToken token, QCloudResultListener<TACOpenUserInfo> listener){
            super(listener);
            qqToken = token;
        }

        @Override
        protected TACOpenUserInfo convert(JSONObject response) {
            // The figureurl_qq_2 avatar is preferred, and figureurl_qq_1 is used when it is absent
            // or empty.
            String avatar = TextUtils.isEmpty(response.optString("figureurl_qq_2")) ? response.optString("figureurl_qq_1") : response.optString("figureurl_qq_2");
            // The openid comes from the token passed in at construction, not from the profile
            // reply, and the whole reply is kept alongside the picked fields.
            return new TACOpenUserInfo(qqToken.getOpenId(), response.optString("nickname"), avatar, response);
        }
    }

    public QQAuthProvider(Context context){
        // Only the application context is kept, so the provider holds no reference to the context
        // it was built with.
        mContext = context.getApplicationContext();
        mTencent = SocialQQ.getInstance(mContext).getApi();
    }

    public void getUserInfo(OAuth2Credentials credentials, final QCloudResultListener<TACOpenUserInfo> listener) {
        QQToken qqToken = mTencent.getQQToken();
        mTencent.setOpenId(credentials.getOpenId());
        // The expiry goes to the SDK as a decimal string, for example 7200 becomes "7200".
        mTencent.setAccessToken(credentials.getAccessToken(), credentials.getExpiresInSeconds() + "");
        // A missing token or an invalid session fails at once with a client exception, and no
        // profile request is sent.
        if(qqToken == null || !qqToken.isSessionValid()){
            listener.onFailure(new QCloudClientException("credential is expired"), null);
            return;
        }
        UserInfo info = new UserInfo(mContext, qqToken);
        info.getUserInfo(new UIUserInfoListenerWrapper(qqToken, listener));
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only after signIn has created a login wrapper, and only for the
        // two request codes below.
        if (tencentUiListener != null) {
            // QQ SDK login / api request codes
            if (requestCode == 11101 || requestCode == 10102) {
                Tencent.onActivityResultData(requestCode, resultCode, data, tencentUiListener);
            }
        }
    }

    /**
     * 调起qq登录界面，用户授权后，验证授权信息，换取openId，accessToken等信息
     *
     * @param entrance 调起qq应用的入口页面
     */
    public void signIn(Activity entrance, QCloudResultListener<OAuth2Credentials> resultListener) {
        // Each call replaces the stored wrapper, so a later sign-in takes over any results still
        // to be forwarded through handleActivityResult.
        tencentUiListener = new UILoginListenerWrapper(resultListener);
        mTencent.login(entrance, DEFAULT_SCOPE, tencentUiListener);
    }

}
