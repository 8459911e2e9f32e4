/*
 * Holds the on/off switches for three web request sensors, okhttp3, HttpURLConnection and
 * HttpClient, as a serializable value whose setters are named after the properties for the build
 * script. The no-argument constructor turns on the first two and leaves httpClient off.
 * VerificationUtil uses hasActiveSensors to reject web request monitoring that is enabled while
 * every switch is off.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

import org.gradle.api.GradleException;

public class WebRequestSensors implements Serializable {

    private boolean okhttp3;
    private boolean httpUrlConnection;
    private boolean httpClient;

    public WebRequestSensors() {
        this(true, true, /*Preview version*/ false);
    }

    /**
     * Copy constructor that takes all three flags from source.
     */
    public WebRequestSensors(WebRequestSensors source) {
        this(source.okhttp3, source.httpUrlConnection, source.httpClient);
    }

    public WebRequestSensors(boolean okhttp3, boolean httpUrlConnection, boolean httpClient) {
        this.okhttp3 = okhttp3;
        this.httpUrlConnection = httpUrlConnection;
        this.httpClient = httpClient;
    }

    public void okhttp3(boolean okhttp3) {
        this.okhttp3 = okhttp3;
    }

    public void httpUrlConnection(boolean httpUrlConnection) {
        this.httpUrlConnection = httpUrlConnection;
    }

    /**
     * Passing true throws GradleException, so this setter can only switch httpClient off; the
     * three-argument constructor is the only shown way to set it to true.
     */
    public void httpClient(boolean httpClient) {
        if (httpClient) { // Preview version: not allowed to change the default value
            throw new GradleException("Preview version: HttpClient instrumentation is not available in the preview version");
        }
        this.httpClient = httpClient;
    }

    public boolean isOkhttp3() {
        return okhttp3;
    }

    public boolean isHttpUrlConnection() {
        return httpUrlConnection;
    }

    public boolean isHttpClient() {
        return httpClient;
    }

    /**
     * True if any one switch is on; false only when all three are off.
     */
    boolean hasActiveSensors() {
        return okhttp3 || httpUrlConnection || httpClient;
    }

    /**
     * Compares all three flags; any other type, including null, is unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WebRequestSensors)) return false;
        WebRequestSensors that = (WebRequestSensors) other;
        return this.okhttp3 == that.okhttp3 &&
                this.httpUrlConnection == that.httpUrlConnection &&
                this.httpClient == that.httpClient;
    }

    @Override
    public String toString() {
        return "WebRequestSensors{" +
                "okhttp3=" + okhttp3 +
                ", httpUrlConnection=" + httpUrlConnection +
                ", httpClient=" + httpClient +
                '}';
    }
}
