/*
 * Applies every method sensor whose group matches the given class and whose name and descriptor
 * match the given method. Unlike the single-match instructions elsewhere, all matching sensors run
 * in turn on the same MethodNode, in the order of the groups and sensors.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;

import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodInstrumentor {
    private static final Logger logger = LoggerFactory.getLogger("MethodInstrumentor");

    private List<SensorGroup<MethodSensor>> sensors;

    public MethodInstrumentor(List<SensorGroup<MethodSensor>> sensors) {
        this.sensors = sensors;
    }

    public boolean transformMethod(Class<?> clazz, MethodNode methodNode) {
        // find MethodSensors and check if class and method matches
        List<MethodSensor> matches = this.sensors.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazz))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchMethod(clazz, methodNode.name, methodNode.desc))
                .collect(Collectors.toList());

        // Set before any sensor runs: a match counts as a change whatever the sensors actually do.
        boolean modified = matches.size() > 0;

        if (modified)
            logger.debug("Instrumented method {}{}", methodNode.name, methodNode.desc);

        // instrument methods
        for (MethodSensor methodSensor : matches) {
            // Slot 0 holds this in instance methods, so they get index 1 and static methods get 0.
            methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
        }

        return modified;
    }
}
