// Stand-in for the cloud foundation library: one request, sent on a background thread.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class HttpTask<T> {

    private final HttpRequest<T> request;
    private final CompletableFuture<HttpResult<T>> reply = new CompletableFuture<>();
    private Executor executor = Runnable::run;

    HttpTask(HttpRequest<T> request) {
        this.request = request;
    }

    public HttpTask<T> schedule() {
        // Each schedule call starts its own thread in this stub, whereas the cloud foundation
        // library runs tasks on shared executors.
        new Thread(() -> {
            try {
                reply.complete(request.execute());
            } catch (IOException e) {
                reply.completeExceptionally(e);
            }
        }).start();
        return this;
    }

    public HttpTask<T> observeOn(Executor executor) {
        this.executor = executor;
        return this;
    }

    public HttpTask<T> addResultListener(QCloudResultListener<HttpResult<T>> listener) {
        reply.whenCompleteAsync((result, e) -> {
            if (e != null) {
                listener.onFailure(new QCloudClientException(e.toString()), null);
            } else {
                listener.onSuccess(result);
            }
        }, executor);
        return this;
    }
}
