// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.auth;

public class OAuth2Credentials {

    private String accessToken;
    private long tokenStartTime;
    private long expiresInSeconds;
    private String openId;
    private String refreshToken;
    private String scope;
    private String platform;
    private String authorizationCode;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > tokenStartTime + expiresInSeconds * 1000;
    }

    public static class Builder {
        private final OAuth2Credentials credentials = new OAuth2Credentials();

        public Builder accessToken(String accessToken) {
            credentials.accessToken = accessToken;
            return this;
        }

        public Builder tokenStartTime(long tokenStartTime) {
            credentials.tokenStartTime = tokenStartTime;
            return this;
        }

        public Builder expiresInSeconds(long expiresInSeconds) {
            credentials.expiresInSeconds = expiresInSeconds;
            return this;
        }

        public Builder openId(String openId) {
            credentials.openId = openId;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            credentials.refreshToken = refreshToken;
            return this;
        }

        public Builder scope(String scope) {
            credentials.scope = scope;
            return this;
        }

        public Builder platform(String platform) {
            credentials.platform = platform;
            return this;
        }

        public Builder authorizationCode(String authorizationCode) {
            credentials.authorizationCode = authorizationCode;
            return this;
        }

        public OAuth2Credentials build() {
            return credentials;
        }
    }
}
