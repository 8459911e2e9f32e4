/*
 * Each getter returns a fixed value, and applyTo reads all thirteen getters into the builder's
 * settings map, keyed by the setting name.
 */
package com.dynatrace.android.agent.conf;

/**
 * Stand-in for the agent library: the settings of the build. The instrumentation replaces the
 * body of each getter with the value that the build configures; these bodies are the defaults.
 */
public final class ConfigurationPreset {

    private ConfigurationPreset() {
    }

    public static boolean getCertificateValidation() {
        return true;
    }

    public static int getGraceTime() {
        return 500;
    }

    public static int getWaitTime() {
        return 60000;
    }

    public static boolean getSendEmptyActions() {
        return true;
    }

    public static boolean getLifecycleMonitoring() {
        return true;
    }

    public static boolean getCrashReporting() {
        return true;
    }

    public static boolean getWebRequestTiming() {
        return true;
    }

    public static String[] getMonitoredDomains() {
        return new String[0];
    }

    public static boolean getNoSendInBg() {
        return false;
    }

    public static boolean getHybridApp() {
        return false;
    }

    public static boolean getDebugLogLevel() {
        return false;
    }

    public static boolean getAutoStart() {
        return true;
    }

    public static boolean getUserOptIn() {
        return false;
    }

    /**
     * Called by the instrumentation when a ConfigurationBuilder is created.
     */
    public static void applyTo(ConfigurationBuilder builder) {
        builder.settings.put("certificateValidation", getCertificateValidation());
        builder.settings.put("graceTime", getGraceTime());
        builder.settings.put("waitTime", getWaitTime());
        builder.settings.put("sendEmptyActions", getSendEmptyActions());
        builder.settings.put("lifecycleMonitoring", getLifecycleMonitoring());
        builder.settings.put("crashReporting", getCrashReporting());
        builder.settings.put("webRequestTiming", getWebRequestTiming());
        // The domain array is stored as one comma-joined string, not as an array.
        builder.settings.put("monitoredDomains", String.join(",", getMonitoredDomains()));
        builder.settings.put("noSendInBg", getNoSendInBg());
        builder.settings.put("hybridApp", getHybridApp());
        builder.settings.put("debugLogLevel", getDebugLogLevel());
        builder.settings.put("autoStart", getAutoStart());
        builder.settings.put("userOptIn", getUserOptIn());
    }
}
