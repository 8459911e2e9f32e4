/*
 * Holds the plugin's release number as fixed constants, both as a dotted string and split into its
 * numeric parts, exposed only through static getters.
 */
package com.dynatrace.tools.android;

public final class Version {
    /**
     * The string equals major.minor.revision.buildNumber joined by dots: 7, 2, 2 and 1233 give
     * "7.2.2.1233". The full version currently holds the same value.
     */
    private static final String version = "7.2.2.1233";
    private static final String fullVersion = "7.2.2.1233";
    private static final int major = 7;
    private static final int minor = 2;
    private static final int revision = 2;
    private static final int buildNumber = 1233;

    public static String getVersion() {
        return version;
    }

    public static String getFullVersion() {
        return fullVersion;
    }

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }

    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }
}
