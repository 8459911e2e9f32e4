/*
 * Application subclass whose onCreate only defers to the platform and adds no setup.
 */
package com.example.sample;

import android.app.Application;

public class SampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
