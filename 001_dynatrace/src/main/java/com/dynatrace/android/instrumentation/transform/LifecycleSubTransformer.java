/*
 * Instruments the class lifecycle at class level only. Each transformClass call builds a
 * MandatoryMethodInstrumentor from the stored mandatory sensor groups and returns its result,
 * while transformMethod changes nothing. The same groups supply the incremental state keys.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.MandatoryMethodInstrumentor;

import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Implementation of {@link SubTransformer} which uses an instance of {@link MandatoryMethodInstrumentor} to instrument the class lifecycle.
 */
public class LifecycleSubTransformer implements SubTransformer {
    private List<SensorGroup<MandatoryMethodSensor>> methodSensors;
    private String name;

    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensors) {
        this.name = name;
        this.methodSensors = methodSensors;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean transformClass(Class<?> originalClass, ClassNode clazz, ExclusionManager exclusionManager) {
        // A fresh instrumentor is made per call, so no instrumentor state is kept between classes.
        return new MandatoryMethodInstrumentor(methodSensors).transformClass(originalClass, clazz, exclusionManager);
    }

    @Override
    public boolean transformMethod(Class<?> originalClass, ClassNode clazz, MethodNode method) {
        return false;
    }

    @Override
    public boolean generateIncrementalStateKeys(List<String> keys, Class<?> clazz) {
        // Appends keys only for groups whose matchClass accepts the class; the result is true
        // whether or not any group matched.
        methodSensors.stream()
                .filter(s -> s.matchClass(clazz))
                .map(SensorGroup::getKey)
                .forEachOrdered(keys::add);
        return true;
    }

    @Override
    public List<String> getAllKeys() {
        // Keys of every group in list order, whether or not the group matches any class.
        return methodSensors.stream()
                .map(SensorGroup::getKey)
                .collect(Collectors.toList());
    }
}
