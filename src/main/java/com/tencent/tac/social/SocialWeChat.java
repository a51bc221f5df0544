/*
 * Builds one WeChat IWXAPI per process, on first use, and keeps the app id and optional secret
 * read from the manifest's meta-data. WeChatEntryActivity reads these back to exchange an
 * authorization code. readMetaData is shared with SocialQQ. getInstance is synchronized and passes
 * the application context so no activity is held.
 */
package com.tencent.tac.social;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's WeChat IWXAPI, one per process, for the meta-data TAC_WECHAT_APP_ID and
 * TAC_WECHAT_APP_SECRET (optional) of the app's manifest.
 */
public class SocialWeChat {

    private static SocialWeChat instance;

    private final String appId;
    /**
     * Null when TAC_WECHAT_APP_SECRET is absent.
     */
    private final String appSecret;
    private final IWXAPI api;

    private SocialWeChat(Context context) {
        Bundle metaData = readMetaData(context);
        // Bundle.getString returns null when the key is missing or holds a non-String value,
        // unlike the Object lookup SocialQQ uses.
        appId = metaData.getString("TAC_WECHAT_APP_ID");
        appSecret = metaData.getString("TAC_WECHAT_APP_SECRET");
        api = WXAPIFactory.createWXAPI(context, appId);
    }

    public static synchronized SocialWeChat getInstance(Context context) {
        if (instance == null) {
            instance = new SocialWeChat(context.getApplicationContext());
        }
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    static Bundle readMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looking up its own package is not expected to fail, so the checked exception
            // becomes an unchecked one and getInstance callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
