/*
 * Resolves LocationListener.onLocationChanged(Location) and the callback class's static method of
 * the same name and parameter through the app's class loader. It wraps them in one method sensor
 * and returns a transformer holding a single group for LocationListener and its implementations.
 * Any missing class or method propagates as an exception from generateTransformer.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.HookSignatures;

/**
 * Instruments LocationListener implementations, so that the callback gets each new location.
 */
public class LocationTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> location = Utils.loadClass(HookSignatures.ANDROID_LOCATION, classLoader);
        Class<?> listener = Utils.loadClass(HookSignatures.ANDROID_LOCATION_LISTENER, classLoader);
        Method onLocationChanged = listener.getDeclaredMethod(HookSignatures.ON_LOCATION_CHANGED_METHOD, location);

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // The callback method must take exactly a Location, because it receives all parameters of
        // the instrumented method.
        Method instr_onLocationChanged = callback.getDeclaredMethod(HookSignatures.ON_LOCATION_CHANGED_METHOD, location);

        // At the start of every matched onLocationChanged, the location argument is handed to the
        // callback before the app's own code runs, e.g. before LocationTracker stores it.
        MethodSensor onLocationChangedSensor = new MethodSensorImpl(onLocationChanged,
                new StartMethodTransformation(instr_onLocationChanged, ParameterInstructionProvider.withAllParameters(instr_onLocationChanged)));

        // Passing the listener Class makes the group match every implementation, including
        // anonymous ones.
        SensorGroup<MethodSensor> group = new SensorGroupImpl<>(UniqueSensorKeys.LOCATION_SENSOR, listener, onLocationChangedSensor);
        // No instruction sensors are needed, so that list is empty.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), Collections.singletonList(group), classLoader, warningsAsErrors);
    }
}
