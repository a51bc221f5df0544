/*
 * Robolectric tests of WeChatAuthProvider. Sign-in starts through the stub IWXAPI. WeChat's reply
 * is simulated by creating WeChatEntryActivity with an intent, which the stub handleIntent turns
 * into a SendAuth.Resp. Code exchange, refresh and profile calls go to a local Replies server, and
 * the recorded paths check each call's query. The credentials' start time and refresh token choose
 * between the expired, live and missing-token paths.
 */
package com.tencent.tac.authorization.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.authorization.oauth2.Replies.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatAuthProviderTest {

    /**
     * A token reply shared by the sign-in and refresh tests. Its AT differs from the AT0 in
     * credentials(), so a renewed token can be told apart.
     */
    private static final String TOKEN = "{\"access_token\":\"AT\",\"expires_in\":7200,\"refresh_token\":\"RT\","
            + "\"openid\":\"OID\",\"scope\":\"snsapi_userinfo\"}";

    private final WeChatAuthProvider provider = new WeChatAuthProvider(RuntimeEnvironment.getApplication());

    /** WeChat's reply reaching the app. */
    private static void reply(Intent reply) {
        // create() alone is enough: onCreate hands the intent to the shared IWXAPI, and the stub
        // calls onResp straight away.
        Robolectric.buildActivity(WeChatEntryActivity.class, reply).create();
    }

    /**
     * A start time of 0 puts the expiry 7200 seconds after the epoch, long past.
     * System.currentTimeMillis() keeps the token live for two hours.
     */
    private static OAuth2Credentials credentials(long startTime, String refreshToken) {
        return new OAuth2Credentials.Builder().accessToken("AT0").openId("OID").refreshToken(refreshToken)
                .tokenStartTime(startTime).expiresInSeconds(7200).build();
    }

    @Test
    public void signInExchangesTheCodeForCredentials() throws Exception {
        try (Replies server = new Replies(200, TOKEN)) {
            Recorder<OAuth2Credentials> listener = new Recorder<>();
            provider.signIn(listener);
            reply(new Intent().putExtra("code", "C0DE"));

            OAuth2Credentials credentials = listener.await().result;
            // appid and secret come from the manifest's TAC_WECHAT_APP_ID and
            // TAC_WECHAT_APP_SECRET through SocialWeChat, and code comes from the simulated reply.
            assertEquals("/sns/oauth2/access_token?appid=wx5f3a&secret=s3cret&grant_type=authorization_code&code=C0DE",
                    server.requests.get(0));
            assertEquals("AT", credentials.getAccessToken());
            assertEquals("RT", credentials.getRefreshToken());
            assertEquals("OID", credentials.getOpenId());
            assertEquals("snsapi_userinfo", credentials.getScope());
            assertEquals(7200, credentials.getExpiresInSeconds());
            assertEquals("WeChat", credentials.getPlatform());
        }
    }

    @Test
    public void signInReportsCancelAndErrcode() throws Exception {
        // Status 400 with an errcode body: the provider must copy 40029 into the service
        // exception's error code.
        try (Replies server = new Replies(400, "{\"errcode\":40029}")) {
            Recorder<OAuth2Credentials> refused = new Recorder<>();
            provider.signIn(refused);
            reply(new Intent().putExtra("code", "C0DE"));
            // A new sign-in during the exchange keeps its own listener.
            Recorder<OAuth2Credentials> canceled = new Recorder<>();
            provider.signIn(canceled);
            // await runs only after the second signIn, so the pending exchange's failure must
            // still reach refused.
            assertEquals("40029", refused.await().serviceException.getErrorCode());

            // No code extra: the stub builds a Resp with errCode -2 and a null code.
            reply(new Intent().putExtra("errCode", -2));
            // Read without await, so this failure must arrive synchronously from
            // setAuthorizationCode, with no request.
            assertEquals("login fails, error code is -2, message is user canceled", canceled.clientException.getMessage());
        }
    }

    @Test
    public void requestAuthorizationCodeHandsBackTheCode() {
        Recorder<String> listener = new Recorder<>();
        // Stops at the code: no token request follows, and this test runs no server.
        provider.requestAuthorizationCode(listener);
        reply(new Intent().putExtra("code", "C0DE"));
        assertEquals("C0DE", listener.result);
    }

    @Test
    public void getUserInfoReadsTheProfileUnlessExpired() throws Exception {
        try (Replies server = new Replies(200, "{\"openid\":\"OID\",\"nickname\":\"Ann\",\"headimgurl\":\"a.png\",\"sex\":2}")) {
            Recorder<TACOpenUserInfo> listener = new Recorder<>();
            // A start time of now makes the token live, so the profile request goes out.
            provider.getUserInfo(credentials(System.currentTimeMillis(), "RT"), listener);

            TACOpenUserInfo info = listener.await().result;
            assertEquals("/sns/userinfo?access_token=AT0&openid=OID", server.requests.get(0));
            assertEquals("OID", info.getOpenId());
            assertEquals("Ann", info.getNickName());
            assertEquals("a.png", info.getAvatar());
            assertEquals(2, info.getUserInfo().getInt("sex"));

            Recorder<TACOpenUserInfo> expired = new Recorder<>();
            // A start time of 0 makes the token expired, so it fails before any request, which the
            // count of 1 confirms.
            provider.getUserInfo(credentials(0, "RT"), expired);
            assertEquals("credential is expired", expired.clientException.getMessage());
            assertEquals(1, server.requests.size());
        }
        // Even with status 200, an errcode body must fail as a service exception that carries the
        // code.
        try (Replies server = new Replies(200, "{\"errcode\":40001}")) {
            Recorder<TACOpenUserInfo> rejected = new Recorder<>();
            provider.getUserInfo(credentials(System.currentTimeMillis(), "RT"), rejected);
            assertEquals("40001", rejected.await().serviceException.getErrorCode());
        }
    }

    @Test
    public void refreshCredentialInBackgroundRenewsTheToken() throws Exception {
        try (Replies server = new Replies(200, TOKEN)) {
            Recorder<OAuth2Credentials> listener = new Recorder<>();
            // The token has expired, and the refresh must use RT0, not the access token.
            provider.refreshCredentialInBackground(credentials(0, "RT0"), listener);

            assertEquals("AT", listener.await().result.getAccessToken());
            // No secret is sent on refresh, unlike in the code exchange above.
            assertEquals("/sns/oauth2/refresh_token?appid=wx5f3a&grant_type=refresh_token&refresh_token=RT0",
                    server.requests.get(0));
        }
    }

    @Test
    public void refreshFailuresTellWhenToSignInAgain() throws Exception {
        Recorder<OAuth2Credentials> missing = new Recorder<>();
        // A null refresh token fails at once with a client exception, so no await is needed.
        provider.refreshCredentialInBackground(credentials(0, null), missing);
        assertEquals("missing refresh token", missing.clientException.getMessage());

        // The same errcode is tried under status 400 and inside a 200 body, so isUserNeedSignIn
        // must see the code both ways.
        for (int status : new int[] {400, 200}) {
            try (Replies server = new Replies(status, "{\"errcode\":42002}")) {
                Recorder<OAuth2Credentials> listener = new Recorder<>();
                provider.refreshCredentialInBackground(credentials(0, "RT0"), listener);
                assertTrue(WeChatAuthProvider.isUserNeedSignIn(listener.await().serviceException));
            }
        }
        // As from a body that isn't JSON
        assertFalse(WeChatAuthProvider.isUserNeedSignIn(new QCloudServiceException("wechat json error")));
    }
}
