/*
 * The provider receives the slot of the first parameter, so it can load the method's own
 * arguments. A method with three return instructions gets three copies of the sequence.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

/**
 * Calls a static method before every return of the transformed method. Exits by a thrown
 * exception are not covered.
 */
public class ExitMethodTransformation implements MethodTransformation {
    private Method staticMethod;
    private ParameterInstructionProvider parameters;

    /**
     * @param staticMethod the static method to call
     * @param parameters loads the arguments of the call, or null if it takes none
     */
    public ExitMethodTransformation(Method staticMethod, ParameterInstructionProvider parameters) {
        this.staticMethod = staticMethod;
        this.parameters = parameters;
    }

    @Override
    public void transformMethod(MethodNode method, int startParameterIndex) {
        // toArray takes a snapshot, so the nodes inserted below are not visited again.
        for (AbstractInsnNode node : method.instructions.toArray()) {
            // IRETURN through RETURN is the contiguous range of all six return kinds: int, long,
            // float, double, reference and void. ATHROW lies outside it.
            if (node.getOpcode() >= Opcodes.IRETURN && node.getOpcode() <= Opcodes.RETURN) {
                InsnList instructions = new InsnList();
                if (parameters != null) {
                    parameters.addParameterInstructions(instructions, startParameterIndex);
                }
                instructions.add(Utils.generateMethodCall(staticMethod));
                // Placed before the return, the call runs while the returned value already sits on
                // the operand stack beneath it.
                method.instructions.insertBefore(node, instructions);
            }
        }
    }
}
