/*
 * Builds the lifecycle sub-transformer from mandatory method sensors. Nine Activity lifecycle
 * methods and Application.onCreate are each paired with a same-named hook in the class named by
 * Constants.CALLBACK_DYNATRACE. Each hook receives only the instance, through withThis(), via
 * StartMethodTransformation. Both groups select classes with lifecycleFilter. Unlike the other
 * factories, the resulting LifecycleSubTransformer is given neither the class loader nor
 * warningsAsErrors.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider.withThis;

public class LifecycleTransformerFactory implements TransformerFactory {

    private static final String APPLICATION = "android.app.Application";
    private static final String ACTIVITY = "android.app.Activity";
    private static final String BUNDLE = "android.os.Bundle";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateActivitySensors(classLoader));
        methodSensors.add(generateApplicationSensors(classLoader));

        return new LifecycleSubTransformer("LifecycleTransformer", methodSensors);
    }

    private SensorGroup<MandatoryMethodSensor> generateActivitySensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {

        // Bundle is resolved first because onCreate and onPostCreate are declared with a Bundle
        // parameter. The remaining lifecycle methods take no arguments.
        Class<?> bundle = Class.forName(BUNDLE, false, classLoader);
        Class<?> activity = Class.forName(ACTIVITY, false, classLoader);

        Method onCreate = activity.getDeclaredMethod("onCreate", bundle);
        Method onPostCreate = activity.getDeclaredMethod("onPostCreate", bundle);
        Method onStart = activity.getDeclaredMethod("onStart");
        Method onRestart = activity.getDeclaredMethod("onRestart");
        Method onResume = activity.getDeclaredMethod("onResume");
        Method onPostResume = activity.getDeclaredMethod("onPostResume");
        Method onPause = activity.getDeclaredMethod("onPause");
        Method onStop = activity.getDeclaredMethod("onStop");
        Method onDestroy = activity.getDeclaredMethod("onDestroy");

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // The hooks are overloads named after the lifecycle method and told apart by parameter
        // type. For example, onCreate(Activity) here differs from onCreate(Application) in
        // generateApplicationSensors.
        Method instr_onCreate = callback.getDeclaredMethod("onCreate", activity);
        Method instr_onPostCreate = callback.getDeclaredMethod("onPostCreate", activity);
        Method instr_onStart = callback.getDeclaredMethod("onStart", activity);
        Method instr_onRestart = callback.getDeclaredMethod("onRestart", activity);
        Method instr_onResume = callback.getDeclaredMethod("onResume", activity);
        Method instr_onPostResume = callback.getDeclaredMethod("onPostResume", activity);
        Method instr_onPause = callback.getDeclaredMethod("onPause", activity);
        Method instr_onStop = callback.getDeclaredMethod("onStop", activity);
        Method instr_onDestroy = callback.getDeclaredMethod("onDestroy", activity);

        // withThis() passes only the receiver, so the Bundle argument of onCreate and onPostCreate
        // never reaches the hook. This is why these hooks are declared with just the activity
        // parameter.
        MandatoryMethodSensor onCreateSensor = new MandatoryMethodSensorImpl(onCreate, new StartMethodTransformation(instr_onCreate, withThis()));
        MandatoryMethodSensor onPostCreateSensor = new MandatoryMethodSensorImpl(onPostCreate, new StartMethodTransformation(instr_onPostCreate, withThis()));
        MandatoryMethodSensor onStartSensor = new MandatoryMethodSensorImpl(onStart, new StartMethodTransformation(instr_onStart, withThis()));
        MandatoryMethodSensor onRestartSensor = new MandatoryMethodSensorImpl(onRestart, new StartMethodTransformation(instr_onRestart, withThis()));
        MandatoryMethodSensor onResumeSensor = new MandatoryMethodSensorImpl(onResume, new StartMethodTransformation(instr_onResume, withThis()));
        MandatoryMethodSensor onPostResumeSensor = new MandatoryMethodSensorImpl(onPostResume, new StartMethodTransformation(instr_onPostResume, withThis()));
        MandatoryMethodSensor onPauseSensor = new MandatoryMethodSensorImpl(onPause, new StartMethodTransformation(instr_onPause, withThis()));
        MandatoryMethodSensor onStopSensor = new MandatoryMethodSensorImpl(onStop, new StartMethodTransformation(instr_onStop, withThis()));
        MandatoryMethodSensor onDestroySensor = new MandatoryMethodSensorImpl(onDestroy, new StartMethodTransformation(instr_onDestroy, withThis()));

        // The group holds nine sensors, and its class selection comes from lifecycleFilter rather
        // than from a reference-equality check.
        return new SensorGroupImpl<>(UniqueSensorKeys.ACTIVITY_SENSOR_KEY, lifecycleFilter(activity), onCreateSensor, onPostCreateSensor, onStartSensor, onRestartSensor, onResumeSensor, onPostResumeSensor, onPauseSensor, onStopSensor, onDestroySensor);
    }

    // matches concrete subclasses of the given class
    private Predicate<Class<?>> lifecycleFilter(Class<?> classFilter) {
        // isAssignableFrom is also true for classFilter itself, so the base class matches whenever
        // it is not abstract. For example, an abstract BaseActivity is skipped, while a concrete
        // MainActivity extending it matches.
        return clazz -> !Modifier.isAbstract(clazz.getModifiers()) && classFilter.isAssignableFrom(clazz);
    }

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> application = Class.forName(APPLICATION, false, classLoader);
        // Application.onCreate takes no arguments, unlike the Activity version, which takes a
        // Bundle.
        Method onCreate = application.getDeclaredMethod("onCreate");

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onCreate = callback.getDeclaredMethod("onCreate", application);

        MandatoryMethodSensor onCreateSensor = new MandatoryMethodSensorImpl(onCreate, new StartMethodTransformation(instr_onCreate, withThis()));

        // The same lifecycleFilter rule applies, so only concrete Application classes get the
        // onCreate hook.
        return new SensorGroupImpl<>(UniqueSensorKeys.APPLICATION_SENSOR_KEY, lifecycleFilter(application), onCreateSensor);
    }


}
