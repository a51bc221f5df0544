// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.http;

public class HttpResult<T> {

    private final int code;
    T content;

    HttpResult(int code) {
        this.code = code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T content() {
        return content;
    }
}
