package com.zalritra.async;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a built request in the background; the promise resolves with the reply (any status) or
 * fails when no reply came.
 */
public class OPHttpRequest {

    private static final OkHttpClient client = new OkHttpClient();

    public static OPPromise<OPHttpResponse, Exception> execute(Request.Builder request) {
        final OPPromise<OPHttpResponse, Exception> promise = new OPPromise<>();
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                promise.resolve(new OPHttpResponse(response.code(), response.body().string()));
            }
        });
        return promise;
    }
}
