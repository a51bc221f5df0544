// Stand-in for the cloud foundation library: an HTTP request, sent through HttpURLConnection. The
// system property stubs.endpoint, when set, replaces scheme://host to reach a server here.
package com.tencent.qcloud.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpRequest<T> {

    private String method;
    private String scheme;
    private String host;
    private String path;
    private final StringBuilder query = new StringBuilder();

    @SuppressWarnings("unchecked")
    HttpResult<T> execute() throws IOException {
        URL url = new URL(System.getProperty("stubs.endpoint", scheme + "://" + host) + path + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            HttpResult<T> result = new HttpResult<>(connection.getResponseCode());
            InputStream body = result.isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
            result.content = (T) (body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder<T> {
        private final HttpRequest<T> request = new HttpRequest<>();

        public Builder<T> scheme(String scheme) {
            request.scheme = scheme;
            return this;
        }

        public Builder<T> method(String method) {
            request.method = method;
            return this;
        }

        public Builder<T> host(String host) {
            request.host = host;
            return this;
        }

        public Builder<T> path(String path) {
            request.path = path;
            return this;
        }

        public Builder<T> query(String key, String value) {
            request.query.append(request.query.length() == 0 ? '?' : '&')
                    .append(key)
                    .append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            return this;
        }

        public HttpRequest<T> build() {
            return request;
        }
    }
}
