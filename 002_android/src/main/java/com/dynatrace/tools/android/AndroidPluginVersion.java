/*
 * Orders Android plugin versions by an integer code stored on each constant, which all four
 * comparison methods read.
 */
package com.dynatrace.tools.android;

enum AndroidPluginVersion {

    VERSION_1_5(15),
    VERSION_2_2(22),
    VERSION_2_3(23),
    VERSION_3_0(30),
    VERSION_3_1(31),
    VERSION_3_2(32),
    VERSION_3_3(33);

    /**
     * Comparisons use this code rather than declaration order; for example, VERSION_3_0 (30)
     * isNewerThan VERSION_2_3 (23) returns true.
     */
    private final int versionCode;

    AndroidPluginVersion(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * A null argument throws NullPointerException here and in the other comparisons.
     */
    public boolean isNewerThan(AndroidPluginVersion v) {
        return versionCode > v.versionCode;
    }

    public boolean isNewerOrEqualTo(AndroidPluginVersion v) {
        return versionCode >= v.versionCode;
    }

    public boolean isOlderThan(AndroidPluginVersion v) {
        return versionCode < v.versionCode;
    }

    public boolean isOlderOrEqualTo(AndroidPluginVersion v) {
        return versionCode <= v.versionCode;
    }
}
