/*
 * Each method logs the request line, with the target host where one is given, through
 * Callback.record. Each execute overload then passes its other arguments, without the client, to
 * the matching HttpClient.execute and returns that result.
 */
package com.dynatrace.android.callback;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the instrumentation library InstrumentorAPI-HttpClient.jar that instrumented code
 * calls. Each method records its event like {@link Callback}; an execute makes the original call,
 * with the client as its first parameter.
 */
public final class HttpClientCallback {

    private HttpClientCallback() {
    }

    public static void newInstance(HttpRequestBase request) {
        Callback.record("newInstance", request.getRequestLine());
    }

    /**
     * The handler is ignored; only the response's status line is logged.
     */
    public static void handleResponse_ENTER(ResponseHandler<?> handler, HttpResponse response) {
        Callback.record("handleResponse", response.getStatusLine());
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        Callback.record("execute", request.getRequestLine());
        return client.execute(request);
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException {
        Callback.record("execute", request.getRequestLine());
        return client.execute(request, context);
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request) throws IOException {
        Callback.record("execute " + target, request.getRequestLine());
        return client.execute(target, request);
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        Callback.record("execute " + target, request.getRequestLine());
        return client.execute(target, request, context);
    }

    public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler) throws IOException {
        Callback.record("execute", request.getRequestLine());
        return client.execute(request, handler);
    }

    public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
        Callback.record("execute", request.getRequestLine());
        return client.execute(request, handler, context);
    }

    public static Object execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<?> handler) throws IOException {
        Callback.record("execute " + target, request.getRequestLine());
        return client.execute(target, request, handler);
    }

    public static Object execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
        Callback.record("execute " + target, request.getRequestLine());
        return client.execute(target, request, handler, context);
    }
}
