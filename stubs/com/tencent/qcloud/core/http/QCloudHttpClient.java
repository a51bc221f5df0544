// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.http;

public class QCloudHttpClient {

    public static QCloudHttpClient getDefault() {
        // A new client on each call here, while the library's getDefault returns one shared
        // client.
        return new QCloudHttpClient();
    }

    public <T> HttpTask<T> resolveRequest(HttpRequest<T> request) {
        return new HttpTask<>(request);
    }
}
