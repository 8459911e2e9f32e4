/*
 * An ExitMethodTransformation whose static target is
 * ConfigurationPreset.applyTo(ConfigurationBuilder), with this as the argument. The call is
 * therefore inserted before every return of the constructor it is applied to, after that
 * constructor's body has run. Exits through an exception skip it.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

/**
 * Hands each new ConfigurationBuilder to ConfigurationPreset.applyTo at the exits of its
 * constructor, so that the builder gets the preset values of the build.
 */
public class ConfigurationBuilderTransformation extends ExitMethodTransformation {
    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";

    /**
     * @throws ClassNotFoundException if the agent's configuration classes are missing
     * @throws NoSuchMethodException if ConfigurationPreset lacks applyTo(ConfigurationBuilder)
     */
    public ConfigurationBuilderTransformation(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Both classes are loaded without initialisation, and applyTo is found by its exact
        // parameter type, so any other signature makes construction fail.
        super(Class.forName(CONFIG_PRESET_CLASS, false, classLoader)
                        .getDeclaredMethod("applyTo", Class.forName(CONFIG_BUILDER_CLASS, false, classLoader)),
                ParameterInstructionProvider.withThis());
    }
}
