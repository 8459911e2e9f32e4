package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * With this class it's possible to transform a single instruction node.
 * Instructions in the {@link InsnList} can be added, modified or removed.
 */
@FunctionalInterface
public interface InstructionTransformation {
    /**
     * Transforms the given instruction.
     *
     * @param list the whole method instructions
     * @param node the instruction node
     */
    void transform(InsnList list, MethodInsnNode node);
}
