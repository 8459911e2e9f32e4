/*
 * Holds the monitoring configuration for one named build variant. It combines an enabled flag, an
 * optional variant filter and four feature switches with nested option blocks for start, user
 * actions, web requests, hybrid web views, exclusions and debugging. Scalar settings are set by
 * DSL methods named after the field. Each nested block is configured by running a Gradle Action on
 * the existing object rather than replacing it. The public constructor builds default blocks
 * through Gradle's instantiator, and the copy constructor gives every block its own copy.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class VariantConfiguration implements Serializable {
    /**
     * Set only at construction; there is no method that changes it.
     */
    private String name;
    private boolean enabled;
    /**
     * Null unless variantFilter is called.
     */
    private String variantFilter;
    private StartOptions autoStart;
    private UserActionOptions userActions;
    private WebRequestOptions webRequests;
    private HybridOptions hybridWebView;
    private boolean crashReporting;
    private boolean lifecycleMonitoring;
    private boolean locationMonitoring;
    private boolean userOptIn;
    private ExcludeOptions exclude;
    private DebugOptions debug;

    /**
     * Defaults are: enabled, no variant filter, crash reporting and lifecycle monitoring on,
     * location monitoring and user opt-in off. The user action, web request and exclude blocks
     * receive the instantiator; ExcludeOptions needs it to create filter rules.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this(name, true, null, instantiator.newInstance(StartOptions.class),
                instantiator.newInstance(UserActionOptions.class, instantiator),
                instantiator.newInstance(WebRequestOptions.class, instantiator),
                instantiator.newInstance(HybridOptions.class), true, true, false, false,
                instantiator.newInstance(ExcludeOptions.class, instantiator),
                instantiator.newInstance(DebugOptions.class));
    }

    /**
     * Each block is rebuilt through its own copy constructor instead of being shared, so editing
     * the copy leaves the source untouched. The copied ExcludeOptions holds no instantiator, so
     * its filter() cannot create rules.
     */
    VariantConfiguration(VariantConfiguration source) {
        this(source.name, source.enabled, source.variantFilter, new StartOptions(source.autoStart),
                new UserActionOptions(source.userActions), new WebRequestOptions(source.webRequests),
                new HybridOptions(source.hybridWebView), source.crashReporting, source.lifecycleMonitoring,
                source.locationMonitoring, source.userOptIn, new ExcludeOptions(source.exclude),
                new DebugOptions(source.debug));
    }

    /**
     * Takes every field by position. The four booleans come in the order crashReporting,
     * lifecycleMonitoring, locationMonitoring, userOptIn, so swapping two of them still compiles
     * but changes the settings.
     */
    VariantConfiguration(String name, boolean enabled, String variantFilter, StartOptions autoStart,
            UserActionOptions userActions, WebRequestOptions webRequests, HybridOptions hybridWebView,
            boolean crashReporting, boolean lifecycleMonitoring, boolean locationMonitoring, boolean userOptIn,
            ExcludeOptions exclude, DebugOptions debug) {
        this.name = name;
        this.enabled = enabled;
        this.variantFilter = variantFilter;
        this.autoStart = autoStart;
        this.userActions = userActions;
        this.webRequests = webRequests;
        this.hybridWebView = hybridWebView;
        this.crashReporting = crashReporting;
        this.lifecycleMonitoring = lifecycleMonitoring;
        this.locationMonitoring = locationMonitoring;
        this.userOptIn = userOptIn;
        this.exclude = exclude;
        this.debug = debug;
    }

    public String getName() {
        return name;
    }

    /**
     * Scalar setters overwrite the field, so the last call wins.
     */
    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void variantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    /**
     * Block methods run the action on the existing object, so repeated blocks add up. For example,
     * two exclude blocks that each add a package leave both packages.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    public void crashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    public void lifecycleMonitoring(boolean lifecycleMonitoring) {
        this.lifecycleMonitoring = lifecycleMonitoring;
    }

    public void locationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    public void userOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        action.execute(exclude);
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getVariantFilter() {
        return variantFilter;
    }

    /**
     * Getters return the live nested objects, so changes made through them change this
     * configuration.
     */
    public StartOptions getAutoStart() {
        return autoStart;
    }

    public UserActionOptions getUserActions() {
        return userActions;
    }

    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    public boolean isCrashReporting() {
        return crashReporting;
    }

    public boolean isLifecycleMonitoring() {
        return lifecycleMonitoring;
    }

    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    public boolean isUserOptIn() {
        return userOptIn;
    }

    public ExcludeOptions getExclude() {
        return exclude;
    }

    public DebugOptions getDebug() {
        return debug;
    }

    /**
     * Every field is compared, nested blocks through their own equals. For example, two variants
     * with the same name differ if only one of them excludes an extra package.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VariantConfiguration)) {
            return false;
        }
        VariantConfiguration that = (VariantConfiguration) other;
        return Objects.equals(name, that.name) && enabled == that.enabled
                && Objects.equals(variantFilter, that.variantFilter) && Objects.equals(autoStart, that.autoStart)
                && Objects.equals(userActions, that.userActions) && Objects.equals(webRequests, that.webRequests)
                && Objects.equals(hybridWebView, that.hybridWebView) && crashReporting == that.crashReporting
                && lifecycleMonitoring == that.lifecycleMonitoring && locationMonitoring == that.locationMonitoring
                && userOptIn == that.userOptIn && Objects.equals(exclude, that.exclude)
                && Objects.equals(debug, that.debug);
    }

    @Override
    public String toString() {
        return "VariantConfiguration{" +
                "name='" + name + '\'' +
                ", enabled=" + enabled +
                ", variantFilter='" + variantFilter + '\'' +
                ", autoStart=" + autoStart +
                ", userActions=" + userActions +
                ", webRequests=" + webRequests +
                ", hybridWebView=" + hybridWebView +
                ", crashReporting=" + crashReporting +
                ", lifecycleMonitoring=" + lifecycleMonitoring +
                ", locationMonitoring=" + locationMonitoring +
                ", userOptIn=" + userOptIn +
                ", exclude=" + exclude +
                ", debug=" + debug +
                '}';
    }

}
