package com.dynatrace.android.agent;

/**
 * Stand-in for the version class of the agent library that an app ships. It answers the version
 * of the Gradle plugin that this library belongs to, as the plugin's class path check needs.
 */
public final class Version {

    private Version() {
    }

    public static String getFullVersion() {
        return "8.172.0.1362";
    }
}
