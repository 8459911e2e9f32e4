/*
 * Loads a URL in one of two ways. The HttpURLConnection way blocks and returns the status code, or
 * -1 on failure. The OkHttp way enqueues the request and only closes the response.
 */
package com.example.sample;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkClient {

    /**
     * One client is built per NetworkClient and reused for every enqueued call.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

    public int loadWithUrlConnection(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Opening the input stream sends the request, and try-with-resources closes the stream
            // again. An HTTP error status such as 404 makes getInputStream throw, so it ends in -1
            // rather than in its code.
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    public void loadWithOkHttp(String address) {
        Call call = okHttpClient.newCall(new Request.Builder().url(address).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing releases the response body, because nothing here reads it.
                response.close();
            }
        });
    }
}
