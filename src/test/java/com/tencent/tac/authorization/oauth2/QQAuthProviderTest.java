/*
 * Robolectric tests of QQAuthProvider. Sign-in runs through a host activity whose onActivityResult
 * forwards QQ's reply. Profile reads go to a local Replies server. Sign-in replies are shaped the
 * way Tencent.onActivityResultData reads them: a "response" JSON extra, or an error_code extra.
 * Each credential's lifetime, counted from now, chooses between the live path and the expired one.
 */
package com.tencent.tac.authorization.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.authorization.oauth2.Replies.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QQAuthProviderTest {

    /** A host app's activity, forwarding QQ's reply as the README says. */
    public static class HostActivity extends Activity {
        /**
         * Each activity has its own provider, so the provider that starts login is the one its
         * onActivityResult hands the reply to.
         */
        final QQAuthProvider provider = new QQAuthProvider(RuntimeEnvironment.getApplication());

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            provider.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Used by the profile tests, which need no activity.
     */
    private final QQAuthProvider provider = new QQAuthProvider(RuntimeEnvironment.getApplication());

    /** Signs in from a host activity and hands QQ's reply back to it. */
    private static Recorder<OAuth2Credentials> signIn(int resultCode, Intent reply) {
        // setup() drives the activity to resumed, so it can start another activity for a result.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Recorder<OAuth2Credentials> listener = new Recorder<>();
        // In these stubs Tencent.login calls startActivityForResult, so its intent is the next one
        // in the shadow's started queue.
        activity.provider.signIn(activity, listener);
        // receiveResult answers that request with the given code and data, reaching
        // HostActivity.onActivityResult before it returns, so the sign-in tests read the listener
        // without await.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, reply);
        return listener;
    }

    /**
     * With the start time set to now, 7776000 seconds (90 days) keeps the token live, while 0 puts
     * the expiry at the start time itself.
     */
    private static OAuth2Credentials credentials(long expiresInSeconds) {
        return new OAuth2Credentials.Builder().accessToken("AT").openId("OID")
                .tokenStartTime(System.currentTimeMillis()).expiresInSeconds(expiresInSeconds).build();
    }

    @Test
    public void signInHandsBackCredentials() {
        OAuth2Credentials credentials = signIn(Activity.RESULT_OK, new Intent().putExtra("response",
                "{\"access_token\":\"AT\",\"openid\":\"OID\",\"expires_in\":7776000}")).result;
        assertEquals("AT", credentials.getAccessToken());
        assertEquals("OID", credentials.getOpenId());
        assertEquals(7776000, credentials.getExpiresInSeconds());
        // The reply has no scope, so this value must come from the provider, as must the platform
        // name.
        assertEquals("get_simple_userinfo", credentials.getScope());
        assertEquals("QQ", credentials.getPlatform());
    }

    @Test
    public void signInErrorFailsAndCancelStaysSilent() {
        // An error_code extra makes the stub Tencent call onError, and the provider must fail with
        // neither exception set.
        Recorder<OAuth2Credentials> failed = signIn(Activity.RESULT_OK,
                new Intent().putExtra("error_code", -6).putExtra("error_message", "bad app"));
        assertTrue(failed.called);
        assertNull(failed.clientException);
        assertNull(failed.serviceException);

        // RESULT_CANCELED takes the onCancel branch before the data is read, so a null intent is
        // fine, and the listener must never be called.
        assertFalse(signIn(Activity.RESULT_CANCELED, null).called);
    }

    @Test
    public void getUserInfoReadsTheProfile() throws Exception {
        // With figureurl_qq_2 empty, the avatar must come out as figureurl_qq_1's value.
        String profile = "{\"nickname\":\"Bo\",\"gender\":\"female\",\"figureurl_qq_1\":\"q40.png\",\"figureurl_qq_2\":\"\"}";
        try (Replies server = new Replies(200, profile)) {
            Recorder<TACOpenUserInfo> listener = new Recorder<>();
            // The stub UserInfo sends the request on a background thread and answers on the main
            // looper, hence the await below.
            provider.getUserInfo(credentials(7776000), listener);

            TACOpenUserInfo info = listener.await().result;
            // oauth_consumer_key is the QQ app id that SocialQQ read from the manifest meta-data.
            assertEquals("/user/get_user_info?access_token=AT&oauth_consumer_key=1105123&openid=OID",
                    server.requests.get(0));
            assertEquals("OID", info.getOpenId());
            assertEquals("Bo", info.getNickName());
            assertEquals("q40.png", info.getAvatar());
            assertEquals("female", info.getUserInfo().getString("gender"));
        }
    }

    @Test
    public void getUserInfoFailsOnExpiredTokenAndOnText() throws Exception {
        try (Replies server = new Replies(200, "not json")) {
            Recorder<TACOpenUserInfo> expired = new Recorder<>();
            // An expired token fails at once with a client exception and no request, so no await
            // is needed here.
            provider.getUserInfo(credentials(0), expired);
            assertEquals("credential is expired", expired.clientException.getMessage());
            assertEquals(0, server.requests.size());

            Recorder<TACOpenUserInfo> text = new Recorder<>();
            provider.getUserInfo(credentials(7776000), text);
            // The stub UserInfo passes non-JSON text to onComplete as a String, which the provider
            // must report as a service exception.
            assertEquals("qq json error", text.await().serviceException.getMessage());
        }
    }
}
