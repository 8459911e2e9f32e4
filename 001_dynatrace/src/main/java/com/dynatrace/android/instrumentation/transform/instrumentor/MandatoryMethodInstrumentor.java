/*
 * Makes sure classes that match a sensor group contain the methods those sensors require. For each
 * sensor in a matching group it looks for a method of the class with a fitting name and
 * descriptor, then either transforms that method in place or asks the sensor to build the method
 * when it is absent. An optional ExclusionManager can veto both paths, and a null manager excludes
 * nothing. The result tells whether the class node was changed.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MandatoryMethodInstrumentor {
    private static final Logger logger = LoggerFactory.getLogger("MandatoryMethodInstrumentor");

    private List<SensorGroup<MandatoryMethodSensor>> sensors;

    public MandatoryMethodInstrumentor(List<SensorGroup<MandatoryMethodSensor>> sensors) {
        this.sensors = sensors;
    }

    public boolean transformClass(Class<?> clazz, ClassNode classNode, ExclusionManager exclusionManager) {
        boolean modified = false;
        // find MandatoryMethodSensors and check if class matches
        for (SensorGroup<MandatoryMethodSensor> sensorGroup : this.sensors) {
            if (!sensorGroup.matchClass(clazz)) {
                continue;
            }

            // find methods which matches a MandatoryMethodSensor
            for (MandatoryMethodSensor methodSensor : sensorGroup.getSensors()) {
                // findAny means only one method is handled even if the sensor would match several.
                Optional<MethodNode> result = classNode.methods.stream().filter(candidate -> methodSensor.matchMethod(clazz, candidate.name, candidate.desc)).findAny();

                if (result.isPresent()) {
                    MethodNode methodNode = result.get();
                    // Abstract and native methods have no body to instrument, so they are passed
                    // over and do not count as a change.
                    if (methodNode.instructions == null || methodNode.instructions.size() == 0) {
                        logger.debug("Ignore method with empty instruction list");
                    } else if (exclusionManager == null || !exclusionManager.filterMethod(classNode, methodNode)) {
                        logger.debug("Instrumented method {}{}", methodNode.name, methodNode.desc);
                        // The index passed is 1 for instance methods, because local slot 0 holds
                        // this, and 0 for static methods.
                        methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
                        modified = true;
                    }
                } else {
                    // generate new method
                    MethodNode methodNode = methodSensor.transformForMissingMethod(classNode);
                    if ((exclusionManager == null || !exclusionManager.filterMethod(classNode, methodNode)) && methodNode != null) {
                        logger.debug("Add method {}{}", methodNode.name, methodNode.desc);
                        classNode.methods.add(methodNode);
                        modified = true;
                    }
                }
            }
        }

        return modified;
    }
}
