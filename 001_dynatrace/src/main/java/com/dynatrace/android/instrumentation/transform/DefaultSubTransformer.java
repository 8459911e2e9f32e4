/*
 * Applies instruction, method and lambda sensors by passing each method to three instrumentors,
 * and reports whether any of them changed it. The three instrumentors share the same two lists of
 * sensor groups. No work is done at class level. The sensor groups also supply the keys for
 * incremental state: either the keys of the groups matching a class, or every key.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.InstructionInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.LambdaInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.MethodInstrumentor;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Default implementation of {@link SubTransformer}.
 */
public class DefaultSubTransformer implements SubTransformer {
    private List<SensorGroup<InstructionSensor>> instructionSensors;
    private List<SensorGroup<MethodSensor>> methodSensors;
    private String name;
    private InstructionInstrumentor instructionInstrumentor;
    private MethodInstrumentor methodInstrumentor;
    private LambdaInstrumentor lambdaInstrumentor;

    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensors, List<SensorGroup<MethodSensor>> methodSensors,
                                 ClassLoader classLoader, boolean warningsAsErrors) {
        this.name = name;
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;
        // Instruction sensor groups feed both the instruction and the lambda instrumentor, and
        // method sensor groups feed both the method and the lambda instrumentor. The warnings flag
        // reaches only the lambda instrumentor.
        this.instructionInstrumentor = new InstructionInstrumentor(classLoader, instructionSensors);
        this.methodInstrumentor = new MethodInstrumentor(methodSensors);
        this.lambdaInstrumentor = new LambdaInstrumentor(classLoader, instructionSensors, methodSensors, warningsAsErrors);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean transformClass(Class<?> originalClass, ClassNode clazz, ExclusionManager exclusionManager) {
        return false;
    }

    @Override
    public boolean transformMethod(Class<?> originalClass, ClassNode clazz, MethodNode methodNode) {
        boolean shouldTransform = false;

        // Each call sits left of the OR, so it still runs when an earlier instrumentor has already
        // changed the method. The result is true if at least one instrumentor returned true.
        shouldTransform = instructionInstrumentor.transformMethod(methodNode) || shouldTransform;
        shouldTransform = methodInstrumentor.transformMethod(originalClass, methodNode) || shouldTransform;
        shouldTransform = lambdaInstrumentor.transformMethod(clazz, methodNode) || shouldTransform;

        return shouldTransform;
    }

    @Override
    public boolean generateIncrementalStateKeys(List<String> keys, Class<?> clazz) {
        // Key count before the instruction groups are added; it is compared below to see whether
        // any instruction group matched the class.
        int size = keys.size();
        instructionSensors.stream()
                .filter(s -> s.matchClass(clazz))
                .map(SensorGroup::getKey)
                .forEachOrdered(keys::add);
        boolean shouldTransform = keys.size() == size;

        methodSensors.stream()
                .filter(s -> s.matchClass(clazz))
                .map(SensorGroup::getKey)
                .forEachOrdered(keys::add);

        return shouldTransform;
    }

    @Override
    public List<String> getAllKeys() {
        // Builds a new list on each call, holding the keys of all instruction groups and then of
        // all method groups, in list order, with repeats kept.
        List<String> keys = new ArrayList<>();

        instructionSensors.stream()
                .map(SensorGroup::getKey)
                .forEachOrdered(keys::add);

        methodSensors.stream()
                .map(SensorGroup::getKey)
                .forEachOrdered(keys::add);

        return keys;
    }
}
