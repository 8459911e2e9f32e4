/*
 * Every method logs one line through record. The connection methods also call the matching
 * connection method and return its result. getResponseCode logs only after that call succeeds,
 * while the stream methods log before making their call.
 */
package com.dynatrace.android.callback;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.logging.Logger;

/**
 * Stand-in for the instrumentation library InstrumentorAPI.jar that instrumented code calls. Each
 * method records its event in the log "com.dynatrace.android.callback"; one that replaces a call
 * makes the original call.
 */
public final class Callback {
    private static final Logger LOGGER = Logger.getLogger("com.dynatrace.android.callback");

    private Callback() {
    }

    /**
     * Also called by HttpClientCallback and OkCallback. A null subject is logged as the text null.
     */
    static void record(String event, Object subject) {
        LOGGER.info(event + " " + subject);
    }

    public static void onCreate(Activity activity) {
        record("onCreate", activity);
    }

    public static void onPostCreate(Activity activity) {
        record("onPostCreate", activity);
    }

    public static void onStart(Activity activity) {
        record("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        record("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        record("onResume", activity);
    }

    public static void onPostResume(Activity activity) {
        record("onPostResume", activity);
    }

    public static void onPause(Activity activity) {
        record("onPause", activity);
    }

    public static void onStop(Activity activity) {
        record("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        record("onDestroy", activity);
    }

    public static void onCreate(Application application) {
        record("onCreate", application);
    }

    public static void onClick_ENTER(View view) {
        record("onClick enter", view);
    }

    public static void onClick_EXIT() {
        record("onClick exit", null);
    }

    public static void onItemClick_ENTER(View view, int position) {
        record("onItemClick enter", position + " " + view);
    }

    public static void onItemClick_EXIT() {
        record("onItemClick exit", null);
    }

    public static void onItemSelected_ENTER(View view, int position) {
        record("onItemSelected enter", position + " " + view);
    }

    public static void onItemSelected_EXIT() {
        record("onItemSelected exit", null);
    }

    public static void onMenuItemClick_ENTER(Object item) {
        record("onMenuItemClick enter", item);
    }

    public static void onMenuItemClick_EXIT() {
        record("onMenuItemClick exit", null);
    }

    public static void onOptionsItemSelected_ENTER(Object item) {
        record("onOptionsItemSelected enter", item);
    }

    public static void onOptionsItemSelected_EXIT() {
        record("onOptionsItemSelected exit", null);
    }

    public static void onPageSelected_ENTER(int position) {
        record("onPageSelected enter", position);
    }

    public static void onPageSelected_EXIT() {
        record("onPageSelected exit", null);
    }

    public static void onRefresh_ENTER() {
        record("onRefresh enter", null);
    }

    public static void onRefresh_EXIT() {
        record("onRefresh exit", null);
    }

    public static void onLocationChanged(Location location) {
        record("onLocationChanged", location);
    }

    public static void newInstance(HttpURLConnection connection) {
        record("newInstance", connection.getURL());
    }

    public static void openConnection(URLConnection connection) {
        record("openConnection", connection.getURL());
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        record("getResponseCode " + responseCode, connection.getURL());
        return responseCode;
    }

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        // Delegates to the URLConnection overload, so both connection types log the same event.
        return getInputStream((URLConnection) connection);
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        record("getInputStream", connection.getURL());
        return connection.getInputStream();
    }

    public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return getOutputStream((URLConnection) connection);
    }

    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        record("getOutputStream", connection.getURL());
        return connection.getOutputStream();
    }

    /**
     * Called after the app removed cookies; the agent sets no cookies of its own here.
     */
    public static void restoreCookies() {
        record("restoreCookies", null);
    }
}
