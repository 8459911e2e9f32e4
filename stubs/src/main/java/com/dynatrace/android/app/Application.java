package com.dynatrace.android.app;

import com.dynatrace.android.agent.conf.ConfigurationBuilder;
import com.dynatrace.android.agent.conf.ConfigurationFactory;

import java.util.logging.Logger;

/**
 * Stand-in for the agent library's Application class: it starts the agent with the configuration
 * of the build, unless the app starts it itself.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigurationBuilder configuration = ConfigurationFactory.getConfiguration();
        if (configuration != null) {
            Logger.getLogger("com.dynatrace.android.agent").info("agent started: " + configuration);
        }
    }
}
