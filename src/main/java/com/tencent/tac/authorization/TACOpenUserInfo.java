/*
 * Holds one signed-in user's profile in final fields: the open id, nickname, avatar and the parsed
 * JSON reply are given at construction, and the getters return them.
 */
package com.tencent.tac.authorization;

import org.json.JSONObject;

/**
 * The user's profile; userInfo is the platform's whole JSON reply.
 */
public class TACOpenUserInfo {

    private final String openId;
    private final String nickName;
    private final String avatar;
    /**
     * getUserInfo returns this same JSONObject reference, so a caller's edits to it show in every
     * later read.
     */
    private final JSONObject userInfo;

    public TACOpenUserInfo(String openId, String nickName, String avatar, JSONObject userInfo) {
        this.openId = openId;
        this.nickName = nickName;
        this.avatar = avatar;
        this.userInfo = userInfo;
    }

    public String getOpenId() {
        return openId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }
}
