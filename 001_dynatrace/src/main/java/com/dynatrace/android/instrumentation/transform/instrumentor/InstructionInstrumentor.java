/*
 * Finds every method-call instruction in a method body and lets a configured instruction sensor
 * rewrite the instruction list around each call whose owner class and signature it matches. The
 * calls are collected first and transformed afterwards, so sensors can insert nodes while the loop
 * runs over a fixed list. Owner classes are loaded through the given class loader without
 * initialization, and unresolvable owners are logged and skipped. The result says whether at least
 * one sensor was applied.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstructionInstrumentor {
    private static final Logger logger = LoggerFactory.getLogger("InstructionInstrumentor");
    private ClassLoader classLoader;
    private List<SensorGroup<InstructionSensor>> sensors;

    public InstructionInstrumentor(ClassLoader classLoader, List<SensorGroup<InstructionSensor>> sensors) {
        this.classLoader = classLoader;
        this.sensors = sensors;
    }

    public boolean transformMethod(MethodNode method) {
        boolean modified = false;

        // collect MethodInsnNodes
        List<MethodInsnNode> methodInstructions = new ArrayList<>();
        // First pass only gathers the calls, because sensor transforms edit method.instructions,
        // and editing while walking that live list could revisit or skip nodes.
        ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode) {
                methodInstructions.add((MethodInsnNode)instruction);
            }
        }

        Iterator<MethodInsnNode> methodInsns = methodInstructions.iterator();
        while (methodInsns.hasNext()) {
            MethodInsnNode methodInsn = methodInsns.next();

            // skip array calls
            if (methodInsn.owner.startsWith("[")) {
                continue;
            }

            // find suitable InstructionTransformers
            String className = Type.getObjectType(methodInsn.owner).getClassName();
            Class<?> clazzOwner;
            try {
                // Passing false for initialize keeps the owner's static initializers from running
                // just because it is inspected.
                clazzOwner = Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                logger.info("skip instruction with unknown method call {}.{}{}", className, methodInsn.name, methodInsn.desc);
                continue;
            }

            // Groups filter by owner class first, and their sensors then filter by call name and
            // descriptor; findAny means one matching sensor at most is applied per call.
            Optional<InstructionSensor> result = sensors.stream()
                    .filter(sensorGroup -> sensorGroup.matchClass(clazzOwner))
                    .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                    .filter(sensor -> sensor.matchInstruction(clazzOwner, methodInsn.name, methodInsn.desc))
                    .findAny();

            if (result.isPresent()) {
                logger.debug("Instrument method call {}.{}{}", className, methodInsn.name, methodInsn.desc);
                result.get().transform(method.instructions, methodInsn);
                modified = true;
            }
        }

        return modified;
    }
}
