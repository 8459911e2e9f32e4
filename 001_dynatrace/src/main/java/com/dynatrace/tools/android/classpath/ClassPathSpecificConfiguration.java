/*
 * Two immutable flags for OkHttp3 and Apache HttpClient, used both as the request and as the
 * result of class path analysis.
 */
package com.dynatrace.tools.android.classpath;

public class ClassPathSpecificConfiguration {
    public final boolean okhttp3;
    public final boolean httpClient;

    public ClassPathSpecificConfiguration(boolean okhttp3, boolean httpClient) {
        this.okhttp3 = okhttp3;
        this.httpClient = httpClient;
    }
}
