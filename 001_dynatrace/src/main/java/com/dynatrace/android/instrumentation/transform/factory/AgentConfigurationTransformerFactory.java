/*
 * Builds the sub-transformer that instruments the agent's own configuration classes, which are
 * resolved through the supplied class loader. generateTransformer collects three method-sensor
 * groups and passes them to a DefaultSubTransformer with no instruction sensors: one on the
 * ConfigurationBuilder constructor, one on ConfigurationFactory.getConfiguration, and one from
 * ConfigurationPresetSensorFactory. The two configuration objects held by the instance steer the
 * result. The builder configuration picks auto start or manual start for getConfiguration, and the
 * preset configuration goes to the preset sensor factory.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationBuilderTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.ManualStartTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AgentConfigurationTransformerFactory implements TransformerFactory {

    /**
     * Each of these names is resolved with Class.forName(name, false, loader), so the class is
     * loaded without running its static initializers.
     */
    private static final String CONFIG_FACTORY_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";
    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

    /**
     * May be null. When it is null, generateConfigurationFactorySensor installs
     * ManualStartTransformation instead of AutoStartTransformation.
     */
    private AutoStartTransformation.BuilderConfiguration builderConfig;
    private ConfigurationPresetSensorFactory.PresetConfiguration presetConfig;

    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfig, ConfigurationPresetSensorFactory.PresetConfiguration presetConfig) {
        this.builderConfig = builderConfig;
        this.presetConfig = presetConfig;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // Each helper throws if its class or member cannot be found through the loader, and
        // nothing catches that here, so no transformer is built unless all three groups resolve.
        methodSensors.add(generateConfigurationBuilderSensor(classLoader));
        methodSensors.add(generateConfigurationFactorySensor(classLoader));
        methodSensors.add(new ConfigurationPresetSensorFactory(presetConfig).generateConfigurationPresetSensor(classLoader));

        // The empty list means this transformer has no instruction sensors, only method sensors.
        return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    private SensorGroup<MethodSensor> generateConfigurationFactorySensor(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {

        // The group's predicate compares by reference, so only this exact Class object from this
        // loader matches, not subclasses and not a same-named class from another loader.
        Class configFactoryClass = Class.forName(CONFIG_FACTORY_CLASS, false, classLoader);

        // auto start when a builder configuration is present, otherwise the app starts the agent manually
        MethodSensor getConfiguration = new MethodSensorImpl(getConfiguration(classLoader), builderConfig != null ? new AutoStartTransformation(builderConfig, classLoader) : new ManualStartTransformation(classLoader));

        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_FACTORY_SENSOR, otherClass -> configFactoryClass == otherClass, getConfiguration);
    }

    private SensorGroup<MethodSensor> generateConfigurationBuilderSensor(ClassLoader classLoader) throws Exception {

        Class configBuilderClass = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader);

        // The constructor is looked up separately in ctorConfigurationBuilder, which loads the
        // class again through the same loader.
        MethodSensor ctorConfigurationBuilder = new MethodSensorImpl(ctorConfigurationBuilder(classLoader), new ConfigurationBuilderTransformation(classLoader));

        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_BUILDER_SENSOR, otherClass -> configBuilderClass == otherClass, ctorConfigurationBuilder);
    }

    /**
     * Resolves the constructor ConfigurationBuilder(AgentMode, String, String).
     * getDeclaredConstructor finds non-public constructors too, but it throws
     * NoSuchMethodException if no constructor has exactly these parameter types.
     */
    private Constructor ctorConfigurationBuilder(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(CONFIG_BUILDER_CLASS, false, classLoader)
                .getDeclaredConstructor(Class.forName(AGENT_MODE_CLASS, false, classLoader), String.class, String.class);
    }

    private Method getConfiguration(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // With no parameter types given, this finds only a getConfiguration that takes no
        // arguments and is declared on ConfigurationFactory itself.
        return Class.forName(CONFIG_FACTORY_CLASS, false, classLoader).getDeclaredMethod("getConfiguration");
    }

}
