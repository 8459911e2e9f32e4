/*
 * Holds the top-level plugin switches and a named container of per-variant configurations. The
 * build script calls pluginEnabled, strictMode and configurations, and the plugin reads the values
 * back through the getters.
 */
package com.dynatrace.tools.android.dsl;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The "dynatrace" block of a build script. The plugin is enabled and strict mode is off by default.
 */
public class DynatraceExtension {
    private boolean pluginEnabled = true;
    private boolean strictMode = false;
    /**
     * Created once in the constructor; entries are added by name inside the configurations block.
     */
    private final NamedDomainObjectContainer<VariantConfiguration> configurations;

    public DynatraceExtension(Project project, Instantiator instantiator) {
        // Each configuration is made through the instantiator, so its nested blocks accept closures.
        this.configurations = project.container(VariantConfiguration.class,
                name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    }

    public void pluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    public void strictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void configurations(Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
        // The action runs against the same container that getConfigurations returns, so entries
        // added in the script are visible there.
        action.execute(configurations);
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
        return configurations;
    }
}
