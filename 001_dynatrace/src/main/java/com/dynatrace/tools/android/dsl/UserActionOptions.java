/*
 * Serializable holder of user action settings plus a nested sensors object that is configured
 * through its own block. The Gradle instantiator creates the sensors so that block accepts
 * closures. The copy constructor builds a new sensors object from the source's instead of sharing
 * it, and equals covers all five fields.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * User action monitoring: on by default, with a timeout of 500 ms, a maximum duration of one minute
 * and empty actions sent.
 */
public class UserActionOptions implements Serializable {
    /**
     * The two int fields hold milliseconds: 500 for the timeout and 60000, one minute, for the
     * maximum duration.
     */
    private boolean enabled;
    private boolean emptyActions;
    private int timeout;
    private int maxDuration;
    private UserActionSensors sensors;

    public UserActionOptions(Instantiator instantiator) {
        // The arguments are, in order, enabled, empty actions, timeout and maximum duration.
        this(true, true, 500, 60000, instantiator.newInstance(UserActionSensors.class));
    }

    UserActionOptions(UserActionOptions source) {
        this(source.enabled, source.emptyActions, source.timeout, source.maxDuration,
                new UserActionSensors(source.sensors));
    }

    /**
     * timeout and maxDuration are both ints, so swapping them compiles silently; keep this order.
     */
    UserActionOptions(boolean enabled, boolean emptyActions, int timeout, int maxDuration, UserActionSensors sensors) {
        this.enabled = enabled;
        this.emptyActions = emptyActions;
        this.timeout = timeout;
        this.maxDuration = maxDuration;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void emptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }

    public void timeout(int timeout) {
        this.timeout = timeout;
    }

    public void maxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void sensors(Action<? super UserActionSensors> action) {
        // The action changes the sensors object this instance holds, the same one getSensors
        // returns.
        action.execute(sensors);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEmptyActions() {
        return emptyActions;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public UserActionSensors getSensors() {
        return sensors;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserActionOptions)) return false;
        UserActionOptions that = (UserActionOptions) other;
        // The sensors are compared through their own equals, with null handled by Objects.equals.
        return this.enabled == that.enabled &&
                this.emptyActions == that.emptyActions &&
                this.timeout == that.timeout &&
                this.maxDuration == that.maxDuration &&
                Objects.equals(this.sensors, that.sensors);
    }

    @Override
    public String toString() {
        return "UserActionOptions{" +
                "enabled=" + enabled +
                ", emptyActions=" + emptyActions +
                ", timeout=" + timeout +
                ", maxDuration=" + maxDuration +
                ", sensors=" + sensors +
                '}';
    }
}
