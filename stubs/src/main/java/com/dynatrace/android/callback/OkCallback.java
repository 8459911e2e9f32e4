package com.dynatrace.android.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the instrumentation library InstrumentorAPI-OkHttp3.jar that instrumented code
 * calls. Each method records its event like {@link Callback}; one
 * that replaces a call makes the original call.
 */
public final class OkCallback {

    /**
     * Added to every client: records each request and the code of its response.
     */
    private static final Interceptor INTERCEPTOR = chain -> {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Callback.record("okhttp3 " + request.method() + " " + response.code(), request.url());
        return response;
    };

    private OkCallback() {
    }

    /**
     * Called with the builder of each new client, before the client copies its interceptors.
     */
    public static void newInstance(OkHttpClient.Builder builder) {
        if (!builder.interceptors().contains(INTERCEPTOR)) {
            builder.addInterceptor(INTERCEPTOR);
        }
    }

    public static Response execute(Call call) throws IOException {
        Callback.record("execute", call.request().url());
        return call.execute();
    }

    public static void enqueue(Call call, okhttp3.Callback callback) {
        Callback.record("enqueue", call.request().url());
        call.enqueue(callback);
    }

    public static void onResponse_ENTER(Call call, Response response) {
        Callback.record("onResponse enter " + response.code(), call.request().url());
    }

    public static void onResponse_EXIT() {
        Callback.record("onResponse exit", null);
    }

    public static void onFailure_ENTER(Call call, IOException e) {
        Callback.record("onFailure enter " + e, call.request().url());
    }

    public static void onFailure_EXIT() {
        Callback.record("onFailure exit", null);
    }
}
