/*
 * Runs a JDK HttpServer on a free loopback port that answers every path with one fixed status and
 * body. It points the stubs' HttpRequest at that server through the stubs.endpoint property and
 * records each request URI. Recorder captures a QCloudResultListener outcome, and await spins the
 * Robolectric main looper until that outcome arrives.
 */
package com.tencent.tac.authorization.oauth2;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLooper;

/** A local server at stubs.endpoint, and the listener that waits for its answer. */
class Replies implements AutoCloseable {

    /**
     * Written on the server's thread and read on the test thread, hence a concurrent list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Replies(int status, String body) throws IOException {
        // Port 0 asks the system for any free port, so the tests share no fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The declared length is the char count, so bodies must be ASCII for it to match the
            // bytes written.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // Set after start so the bound port is known. The property stays set after close until the
        // next Replies overwrites it.
        System.setProperty("stubs.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static class Recorder<T> implements QCloudResultListener<T> {
        boolean called;
        T result;
        QCloudClientException clientException;
        QCloudServiceException serviceException;

        @Override
        public void onSuccess(T result) {
            called = true;
            this.result = result;
        }

        @Override
        public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
            called = true;
            this.clientException = clientException;
            this.serviceException = serviceException;
        }

        /**
         * Waits up to about 10 seconds (1000 rounds of 10 ms). Each round runs the tasks posted to
         * the Robolectric main looper, where UI_THREAD_EXECUTOR delivers results. If nothing
         * arrives it still returns, leaving result and the exceptions null.
         */
        Recorder<T> await() throws InterruptedException {
            for (int i = 0; i < 1000 && !called; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            return this;
        }
    }
}
