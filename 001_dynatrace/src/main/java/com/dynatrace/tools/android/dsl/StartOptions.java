/*
 * Serializable holder of the auto start switch and three optional strings, set by the one-argument
 * methods and read by the getters. The copy constructor and equals cover all four fields, and any
 * string that was never set stays null.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Auto start of the agent, on by default. The application id and either the beacon URL or the agent
 * path are unset until the build script sets them.
 */
public class StartOptions implements Serializable {
    private boolean enabled;
    private String applicationId;
    private String beaconUrl;
    private String agentPath;

    public StartOptions() {
        // The three strings start as null, not empty; readers must handle null.
        this(true, null, null, null);
    }

    StartOptions(StartOptions source) {
        // Strings are immutable, so sharing them leaves the copy independent of the source.
        this(source.enabled, source.applicationId, source.beaconUrl, source.agentPath);
    }

    /**
     * The three string parameters share one type, so their order must match the fields.
     */
    StartOptions(boolean enabled, String applicationId, String beaconUrl, String agentPath) {
        this.enabled = enabled;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.agentPath = agentPath;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void applicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void beaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    public void agentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getBeaconUrl() {
        return beaconUrl;
    }

    public String getAgentPath() {
        return agentPath;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StartOptions)) return false;
        StartOptions that = (StartOptions) other;
        // Objects.equals treats two nulls as equal, so two objects with the same settings and
        // nothing else set compare equal.
        return this.enabled == that.enabled &&
                Objects.equals(this.applicationId, that.applicationId) &&
                Objects.equals(this.beaconUrl, that.beaconUrl) &&
                Objects.equals(this.agentPath, that.agentPath);
    }

    @Override
    public String toString() {
        // An unset value prints as 'null' inside the quotes.
        return "StartOptions{" +
                "enabled=" + enabled +
                ", applicationId='" + applicationId + '\'' +
                ", beaconUrl='" + beaconUrl + '\'' +
                ", agentPath='" + agentPath + '\'' +
                '}';
    }
}
