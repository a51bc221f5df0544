/*
 * Signs a user in through the WeChat app and calls the WeChat HTTPS API for tokens and profiles.
 * signIn and requestAuthorizationCode store a listener in a static field and send an auth request
 * to the WeChat app; the reply comes back through setAuthorizationCode, which either hands over
 * the bare code or, for a sign-in with a secret, exchanges the code for credentials over HTTPS.
 * getUserInfo and refreshCredentialInBackground call the API directly. HTTP replies are observed
 * on the UI thread executor and pass through parseCredentials, parseUserInfo or parseError, which
 * turn the JSON body into a result or into a QCloudServiceException carrying the WeChat errcode.
 */
package com.tencent.tac.authorization.oauth2;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.social.SocialWeChat;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuthProvider {

    public static final String PLATFORM = "WeChat";

    private static final String DEFAULT_SCOPE = "snsapi_userinfo";

    /**
     * Both the API handle and appId come from the SocialWeChat instance for the context; appId is
     * used only by refreshCredentialInBackground.
     */
    private IWXAPI api;
    private final String appId;

    /**
     * Both listeners are static and shared by every instance. A new request replaces any listener
     * still waiting, and setAuthorizationCode clears a listener once it has taken the reply.
     */
    private static QCloudResultListener<OAuth2Credentials> resultListener;
    private static QCloudResultListener<String> acListener;

    public WeChatAuthProvider(Context context) {
        SocialWeChat socialWeChat = SocialWeChat.getInstance(context);
        api = socialWeChat.getApi();
        appId = socialWeChat.getAppId();
    }

    /**
     * The listener is stored before the request goes out because the reply arrives later through
     * setAuthorizationCode, not through this call; the state is always "none", so a reply is not
     * matched to a particular request.
     */
    public void signIn(QCloudResultListener<OAuth2Credentials> listener) {
        WeChatAuthProvider.resultListener = listener;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = DEFAULT_SCOPE;
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Sends the same request as signIn but waits in acListener, so a reply is handed back as the
     * raw code and never exchanged; if a sign-in is also waiting, setAuthorizationCode serves the
     * sign-in first.
     */
    public void requestAuthorizationCode(QCloudResultListener<String> listener) {
        WeChatAuthProvider.acListener = listener;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = DEFAULT_SCOPE;
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Returns true only for a non-null exception whose error code is one of the two strings below,
     * which matches the decimal errcode that parseError stores; null and any other code give
     * false.
     */
    public static boolean isUserNeedSignIn(QCloudServiceException ex) {
        if (ex != null) {
            String status = ex.getErrorCode();
            // 40030：不合法的refresh_token，42002：refresh_token已过期
            if ("40030".equals(status) || "42002".equals(status)) {
                return true;
            }
        }
        return false;
    }

    public void getUserInfo(OAuth2Credentials credentials, final QCloudResultListener<TACOpenUserInfo> listener) {
        // Expired credentials fail locally with a client exception and no request is sent.
        if (credentials.isExpired()) {
            listener.onFailure(new QCloudClientException("credential is expired"), null);
            return;
        }
        QCloudHttpClient.getDefault()
                .resolveRequest(
                        new HttpRequest.Builder<String>()
                                .scheme("https")
                                .method("GET")
                                .host("api.weixin.qq.com")
                                .path("/sns/userinfo")
                                .query("access_token", credentials.getAccessToken())
                                .query("openid", credentials.getOpenId())
                                .build()
                )
                .schedule()
                .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                    @Override
                    public void onSuccess(HttpResult<String> r) {
                        // A successful HTTP status can still carry a WeChat errcode, which
                        // parseUserInfo checks; a failed status goes straight to parseError.
                        if (r.isSuccessful()) {
                            parseUserInfo(r.content(), listener);
                        } else {
                            parseError(r.content(), listener);
                        }
                    }

                    @Override
                    public void onFailure(QCloudClientException e, QCloudServiceException ex) {
                        // Transport failures pass through to the caller unchanged.
                        listener.onFailure(e, ex);
                    }
                });
    }

    public void refreshCredentialInBackground(OAuth2Credentials oldCredentials, final QCloudResultListener<OAuth2Credentials> listener) {
        // Without a refresh token the call fails at once with a client exception and no request is
        // made.
        if (oldCredentials.getRefreshToken() != null) {
            QCloudHttpClient.getDefault()
                    .resolveRequest(
                            new HttpRequest.Builder<String>()
                                    .scheme("https")
                                    .method("GET")
                                    .host("api.weixin.qq.com")
                                    .path("/sns/oauth2/refresh_token")
                                    .query("appid", appId)
                                    .query("grant_type", "refresh_token")
                                    .query("refresh_token", oldCredentials.getRefreshToken())
                                    .build()
                    )
                    .schedule()
                    .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                    .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                        @Override
                        public void onSuccess(HttpResult<String> r) {
                            if (r.isSuccessful()) {
                                // A successful refresh builds new credentials with a fresh start
                                // time and whatever refresh token the reply carries.
                                parseCredentials(r.content(), listener);
                            } else {
                                parseError(r.content(), listener);
                            }
                        }

                        @Override
                        public void onFailure(QCloudClientException e, QCloudServiceException ex) {
                            listener.onFailure(e, ex);
                        }
                    });
        } else {
            listener.onFailure(new QCloudClientException("missing refresh token"), null);
        }
    }

    /**
     * Receives the WeChat reply and settles the waiting listeners: nobody waiting drops the reply;
     * a non-empty code goes to the sign-in listener as code-only credentials when there is no
     * secret, to acListener when no sign-in waits, or is exchanged for credentials when both a
     * sign-in and a secret exist; an empty code reports a failure built from errorCode.
     */
    static void setAuthorizationCode(final String code, final String appId, String secret, int errorCode) {
        // A reply that arrives after its listener was cleared, or without any request, is ignored.
        if (resultListener == null && acListener == null) {
            return;
        }
        if (!TextUtils.isEmpty(code)) {
            // When resultListener is null here, the check above guarantees acListener is not null.
            if (resultListener == null || TextUtils.isEmpty(secret)) {
                if (resultListener != null) {
                    // Without a secret the code cannot be exchanged here, so the credentials carry
                    // only the authorization code.
                    resultListener.onSuccess(new OAuth2Credentials.Builder().authorizationCode(code).build());
                    resultListener = null;
                } else {
                    acListener.onSuccess(code);
                    acListener = null;
                }
            } else {
                // With a secret and a waiting resultListener, the code is exchanged for an access
                // token, refresh token and openid. The listener is taken now, so that a later sign-in
                // keeps its own.
                final QCloudResultListener<OAuth2Credentials> listener = resultListener;
                resultListener = null;
                // The appId used here is the method argument, not the instance field.
                HttpRequest<String> request = new HttpRequest.Builder<String>()
                        .scheme("https")
                        .method("GET")
                        .host("api.weixin.qq.com")
                        .path("/sns/oauth2/access_token")
                        .query("appid", appId)
                        .query("secret", secret)
                        .query("grant_type", "authorization_code")
                        .query("code", code)
                        .build();

                QCloudHttpClient.getDefault()
                        .resolveRequest(request)
                        .schedule()
                        .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                        .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                            @Override
                            public void onSuccess(HttpResult<String> r) {
                                if (r.isSuccessful()) {
                                    parseCredentials(r.content(), listener);
                                } else {
                                    parseError(r.content(), listener);
                                }
                            }

                            @Override
                            public void onFailure(QCloudClientException e, QCloudServiceException ex) {
                                listener.onFailure(e, ex);
                            }
                        });
            }
        } else {
            // When both listeners wait, only resultListener is told, yet both are cleared below,
            // so acListener gets no callback; for example errorCode -2 gives "login fails, error
            // code is -2, message is user canceled".
            QCloudResultListener listener = resultListener != null ? resultListener : acListener;
            listener.onFailure(
                    new QCloudClientException(
                            String.format(Locale.ENGLISH, "login fails, error code is %d, message is %s",
                                    errorCode, getErrorMessage(errorCode)
                            )
                    ),
                    null
            );
            resultListener = null;
            acListener = null;
        }
    }

    /**
     * Maps the known WeChat error codes to text; any other value, such as 0 or -1, gives "unknown
     * reason".
     */
    private static String getErrorMessage(int errorCode) {
        String errorMessage = "unknown reason";
        switch (errorCode) {
            case -2:
                errorMessage = "user canceled";
                break;
            case -4:
                errorMessage = "auth denied";
                break;
            case -5:
                errorMessage = "wechat client version not support";
                break;
            case -6:
                errorMessage = "app signature is not matched";
                break;
            default:
                break;
        }
        return errorMessage;
    }

    /**
     * A null listener means nothing is reported; a body that is not JSON becomes a "wechat json
     * error" service failure with the parse exception as cause.
     */
    private static <T> void parseError(String msg, QCloudResultListener<T> listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // A missing errcode becomes 0. It is stored as a decimal string so that
            // isUserNeedSignIn can match it.
            int errCode = json.optInt("errcode");
            String errmsg = json.optString("errmsg");
            // A missing errmsg gives an empty message.
            QCloudServiceException ex = new QCloudServiceException(errmsg);
            ex.setErrorCode(errCode + "");
            listener.onFailure(null, ex);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    /**
     * A null listener means nothing is reported, and a body that is not JSON becomes a "wechat
     * json error" failure.
     */
    private static void parseCredentials(String msg, QCloudResultListener<OAuth2Credentials> listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // WeChat can return an error body with a successful HTTP status, so a non-zero errcode
            // is reported through parseError instead of building credentials; a missing errcode
            // counts as 0 and passes.
            if (json.optInt("errcode") != 0) {
                parseError(msg, listener);
                return;
            }
            // Missing fields become empty strings or 0; the start time is the device clock when
            // the reply is parsed, and expires_in is in seconds, for example 7200 for two hours
            // from that time.
            OAuth2Credentials wxCredentials = new OAuth2Credentials.Builder()
                    .accessToken(json.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(json.optLong("expires_in"))
                    .openId(json.optString("openid"))
                    .refreshToken(json.optString("refresh_token"))
                    .scope(json.optString("scope"))
                    .platform(PLATFORM)
                    .build();
            listener.onSuccess(wxCredentials);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    private static void parseUserInfo(String msg, QCloudResultListener<TACOpenUserInfo> listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // As in parseCredentials, a non-zero errcode in an otherwise successful reply is
            // turned into a failure.
            if (json.optInt("errcode") != 0) {
                parseError(msg, listener);
                return;
            }
            // The openid comes from the reply, headimgurl serves as the avatar, and the whole JSON
            // is kept with the picked fields.
            TACOpenUserInfo wxUserInfo = new TACOpenUserInfo(json.optString("openid"), json.optString("nickname"), json.optString("headimgurl"), json);
            listener.onSuccess(wxUserInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

}
