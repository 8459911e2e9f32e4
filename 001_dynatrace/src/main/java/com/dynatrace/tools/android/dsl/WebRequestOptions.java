/*
 * Holds the on/off switch for web request monitoring together with its WebRequestSensors, which a
 * configuration block edits in place through sensors(action).
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * Web request monitoring, on by default.
 */
public class WebRequestOptions implements Serializable {
    private boolean enabled;
    private WebRequestSensors sensors;

    /**
     * Public form for a fresh configuration: monitoring is enabled and the sensors object is
     * created through the Gradle Instantiator.
     */
    public WebRequestOptions(Instantiator instantiator) {
        this(true, instantiator.newInstance(WebRequestSensors.class));
    }

    /**
     * Deep copy: the sensors go through their own copy constructor, so changing the copy's sensors
     * leaves the source's sensors untouched.
     */
    WebRequestOptions(WebRequestOptions source) {
        this(source.enabled, new WebRequestSensors(source.sensors));
    }

    WebRequestOptions(boolean enabled, WebRequestSensors sensors) {
        this.enabled = enabled;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs the action on the held sensors object, not on a copy, so every change the action makes
     * sticks.
     */
    public void sensors(Action<? super WebRequestSensors> action) {
        action.execute(sensors);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public WebRequestSensors getSensors() {
        return sensors;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WebRequestOptions)) return false;
        WebRequestOptions that = (WebRequestOptions) other;
        // The sensors are compared with Objects.equals, so two options that both hold null sensors
        // also count as equal.
        return this.enabled == that.enabled && Objects.equals(this.sensors, that.sensors);
    }

    @Override
    public String toString() {
        return "WebRequestOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                '}';
    }
}
