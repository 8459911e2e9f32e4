/*
 * Sample activity whose handlers trigger the instrumented paths. A click listener starts a
 * synchronous HttpURLConnection load, a lambda listener clears the WebView cookies, and any
 * options item starts an asynchronous OkHttp load.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

/**
 * Declares onCreate and onPause only; the other lifecycle methods are inherited.
 */
public class MainActivity extends Activity {

    /**
     * One client per activity instance, shared by the click and menu handlers.
     */
    private final NetworkClient client = new NetworkClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button load = new Button(this);
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                client.loadWithUrlConnection("https://example.com/");
            }
        });
        Button logout = new Button(this);
        // Passing a null callback to removeAllCookies means completion is not reported.
        logout.setOnClickListener(view -> CookieManager.getInstance().removeAllCookies(null));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item ends up here whatever its id, and returning true marks the selection as
        // handled.
        client.loadWithOkHttp("https://example.com/");
        return true;
    }
}
