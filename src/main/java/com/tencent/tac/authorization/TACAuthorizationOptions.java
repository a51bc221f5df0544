/*
 * Declares an options type whose only constructor is private and does nothing with its context or
 * JSON arguments.
 */
package com.tencent.tac.authorization;

import android.content.Context;

import org.json.JSONObject;

public class TACAuthorizationOptions {

    private TACAuthorizationOptions(Context context, JSONObject jsonOptions) {

    }
}
