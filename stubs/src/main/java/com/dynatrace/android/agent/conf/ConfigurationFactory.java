package com.dynatrace.android.agent.conf;

/**
 * Stand-in for the agent library: the configuration the agent starts with. The instrumentation
 * replaces the body of getConfiguration with the build's start settings.
 */
public final class ConfigurationFactory {

    private ConfigurationFactory() {
    }

    /**
     * @return the builder to start the agent with, or null if the app starts the agent itself
     */
    public static ConfigurationBuilder getConfiguration() {
        throw new IllegalStateException("ConfigurationFactory is not instrumented");
    }
}
