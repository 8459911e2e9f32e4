package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Default implementation of a sensor. Delegates to {@link InstructionFilter} and {@link InstructionTransformation}
 */
public class InstructionSensorImpl implements InstructionSensor {
    /**
     * Both fields are set only here; this class adds no logic of its own, so matching and
     * rewriting behave exactly as the supplied filter and transformation do.
     */
    private InstructionFilter filter;
    private InstructionTransformation transformation;

    /**
     * Creates a new instance.
     * @param filter the {@link InstructionFilter}
     * @param transformation the {@link InstructionTransformation}
     */
    public InstructionSensorImpl(InstructionFilter filter, InstructionTransformation transformation) {
        this.filter = filter;
        this.transformation = transformation;
    }

    /**
     * Validates whether the method call instruction is supposed to be sensored.
     * @see InstructionFilter#matchInstruction(Class, String, String)
     */
    @Override
    public boolean matchInstruction(Class<?> owner, String name, String desc) {
        return filter.matchInstruction(owner, name, desc);
    }

    /**
     * Handles the instruction transformation as specified by the {@link InstructionTransformation}.
     * @see InstructionTransformation#transform(InsnList, MethodInsnNode)
     */
    @Override
    public void transform(InsnList list, MethodInsnNode node) {
        // The transformation may add, change or remove entries in list, so node may no longer be
        // in list afterwards.
        transformation.transform(list, node);
    }
}
