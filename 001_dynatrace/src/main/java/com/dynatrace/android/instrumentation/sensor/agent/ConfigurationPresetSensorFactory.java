/*
 * Builds a sensor group that matches only the preset class loaded through the given loader. It
 * rewrites that class's thirteen getters so each one returns a value from a `PresetConfiguration`.
 * Each getter is found by reflection and paired with one transformation that calls
 * `Utils.replaceGetterInstructions` with the matching config field. The lambdas read
 * `presetConfig` only when they run, so the values are placed into the bytecode at transformation
 * time.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ConfigurationPresetSensorFactory {
    /**
     * Looked up by name through the caller's loader, with `initialize` false, so its static
     * initializer is not run.
     */
    private static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";

    private PresetConfiguration presetConfig;

    public ConfigurationPresetSensorFactory(PresetConfiguration config) {
        this.presetConfig = config;
    }

    /**
     * Throws `ClassNotFoundException` if the preset class is absent, or `NoSuchMethodException` if
     * any getter is missing.
     */
    public SensorGroup<MethodSensor> generateConfigurationPresetSensor(ClassLoader classLoader) throws Exception {
        Class configPresetClass = Class.forName(CONFIG_PRESET_CLASS, false, classLoader);
        // Compares `Class` identity, so a class of the same name from a different loader does not
        // match.
        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_PRESET_SENSOR, otherClass -> configPresetClass == otherClass, getMethodList(classLoader));
    }

    private List<MethodSensor> getMethodList(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        // Returns a fixed-size list; each transformation ignores its index argument and replaces
        // the whole instruction list of its method.
        return Arrays.asList(
                new MethodSensorImpl(findGetter("getGraceTime", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.graceTime)}),
                new MethodSensorImpl(findGetter("getWaitTime", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.waitTime)}),
                new MethodSensorImpl(findGetter("getLifecycleMonitoring", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.lifecycleMonitoring)}),
                new MethodSensorImpl(findGetter("getCertificateValidation", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.certificateValidation)}),
                new MethodSensorImpl(findGetter("getSendEmptyActions", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.sendEmptyActions)}),
                new MethodSensorImpl(findGetter("getCrashReporting", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.crashReporting)}),
                new MethodSensorImpl(findGetter("getWebRequestTiming", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.webRequestTiming)}),
                new MethodSensorImpl(findGetter("getMonitoredDomains", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.monitoredDomains)}),
                new MethodSensorImpl(findGetter("getNoSendInBg", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.noSendInBg)}),
                new MethodSensorImpl(findGetter("getHybridApp", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.hybridApp)}),
                new MethodSensorImpl(findGetter("getDebugLogLevel", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.debugLogLevel)}),
                new MethodSensorImpl(findGetter("getAutoStart", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.autoStart)}),
                new MethodSensorImpl(findGetter("getUserOptIn", classLoader), new MethodTransformation[]{(methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.userOptIn)})
        );
    }

    /**
     * `getDeclaredMethod` with no parameter types finds only a no-argument method declared on the
     * preset class itself, not an inherited one.
     */
    private Method findGetter(String name, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(CONFIG_PRESET_CLASS, false, classLoader).getDeclaredMethod(name);
    }


    /**
     * Holds the values that the rewritten getters return; each field feeds exactly one getter
     * above.
     */
    public static class PresetConfiguration {
        public final boolean certificateValidation;
        public final int graceTime;
        public final int waitTime;
        public final boolean sendEmptyActions;
        public final boolean lifecycleMonitoring;
        public final boolean crashReporting;

        public final boolean webRequestTiming;
        /**
         * The array is stored by reference, so changes made to it after construction are seen by
         * transformations that run later.
         */
        public final String[] monitoredDomains;
        public final boolean noSendInBg;
        public final boolean hybridApp;
        public final boolean debugLogLevel;
        public final boolean autoStart;

        public final boolean userOptIn;

        public PresetConfiguration(boolean certificateValidation, int graceTime, int waitTime, boolean sendEmptyActions,
                                   boolean lifecycleMonitoring, boolean crashReporting,
                                   boolean webRequestTiming, String[] monitoredDomains, boolean noSendInBg,
                                   boolean hybridApp, boolean debugLogLevel, boolean autoStart,
                                   boolean userOptIn) {
            this.certificateValidation = certificateValidation;
            this.graceTime = graceTime;
            this.waitTime = waitTime;
            this.sendEmptyActions = sendEmptyActions;
            this.lifecycleMonitoring = lifecycleMonitoring;
            this.crashReporting = crashReporting;
            this.webRequestTiming = webRequestTiming;

            // Only this field is checked: null is rejected with an `IllegalArgumentException`,
            // while an empty array is accepted.
            if (monitoredDomains != null) {
                this.monitoredDomains = monitoredDomains;
            } else {
                throw new IllegalArgumentException("The value for monitoredDomains must not be null");
            }

            this.noSendInBg = noSendInBg;
            this.hybridApp = hybridApp;
            this.debugLogLevel = debugLogLevel;
            this.autoStart = autoStart;
            this.userOptIn = userOptIn;
        }
    }
}
