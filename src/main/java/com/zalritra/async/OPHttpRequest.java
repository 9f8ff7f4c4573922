/*
 * Sends an OkHttp request asynchronously and settles a new OPPromise: it resolves with the status
 * code and body text of any reply, or rejects when the call fails or the body cannot be read. Each
 * settlement is posted to the main thread, so then and error callbacks added before settling run
 * there.
 */
package com.zalritra.async;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request in the background; on the main thread the promise gets the reply (any status),
 * or the error when no reply came.
 */
public class OPHttpRequest {

    /**
     * One client shared by every call, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static OPPromise<OPHttpResponse, Exception> execute(Request.Builder request) {
        final OPPromise<OPHttpResponse, Exception> promise = new OPPromise<>();
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> promise.reject(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final OPHttpResponse reply;
                try {
                    // Runs on OkHttp's background thread; string() reads the whole body into
                    // memory before the hop to the main thread.
                    reply = new OPHttpResponse(response.code(), response.body().string());
                } catch (final IOException e) {
                    // Returning here keeps the promise from being resolved after it was rejected.
                    main.post(() -> promise.reject(e));
                    return;
                }
                main.post(() -> promise.resolve(reply));
            }
        });
        return promise;
    }
}
