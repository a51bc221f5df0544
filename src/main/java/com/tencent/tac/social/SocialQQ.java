/*
 * Builds one Tencent API object per process, on first use, from the manifest's QQ app id.
 * getInstance is synchronized so racing first calls create it once, and it passes the application
 * context so no activity is held.
 */
package com.tencent.tac.social;

import android.content.Context;

import com.tencent.tauth.Tencent;

/**
 * The app's QQ API, one per process, for the appId in the meta-data TAC_QQ_APP_ID of the app's
 * manifest.
 */
public class SocialQQ {

    private static SocialQQ instance;

    private final Tencent api;

    private SocialQQ(Context context) {
        // A numeric meta-data value arrives as an Integer.
        String appId = String.valueOf(SocialWeChat.readMetaData(context).get("TAC_QQ_APP_ID"));
        // A missing TAC_QQ_APP_ID gives the text "null" as appId, since String.valueOf takes the
        // Object overload here.
        api = Tencent.createInstance(appId, context);
    }

    public static synchronized SocialQQ getInstance(Context context) {
        if (instance == null) {
            instance = new SocialQQ(context.getApplicationContext());
        }
        return instance;
    }

    public Tencent getApi() {
        return api;
    }
}
