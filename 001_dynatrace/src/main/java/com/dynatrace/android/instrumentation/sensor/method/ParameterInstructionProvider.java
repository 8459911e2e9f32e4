package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Provides instructions for loading the parameters of a method. Used by {@link MethodTransformation}s.
 */
@FunctionalInterface
public interface ParameterInstructionProvider {
    /**
     * Creates a new ParameterInstructionProvider which loads this and all parameters of the method.
     * @param method the method to generate the info from
     * @return the created {@link ParameterInstructionProvider}
     */
    static ParameterInstructionProvider withThisAndAllParameters(Method method) {
        // withThis always loads slot 0, whatever the start index. For instance methods the start
        // index should be 1, so that this is not loaded a second time as a parameter.
        return withThis().andThen(withAllParameters(method));
    }

    /**
     * Creates a new ParameterInstructionProvider which just loads this.
     * @return the created {@link ParameterInstructionProvider}
     */
    static ParameterInstructionProvider withThis() {
        // Slot 0 holds this only in instance methods. startIndex is ignored.
        return (list, startIndex) -> list.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    /**
     * Creates a new ParameterInstructionProvider which loads all parameters of the method.
     * @param method the method to generate the info from
     * @return the created {@link ParameterInstructionProvider}
     */
    static ParameterInstructionProvider withAllParameters(Method method) {
        return (list, startIndex) -> {
            int slot = startIndex;
            for (Type type : Type.getType(method).getArgumentTypes()) {
                // getOpcode picks the typed load: ILOAD for int, boolean, byte, char and short,
                // then LLOAD, FLOAD, DLOAD, and ALOAD for references and arrays.
                list.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                // long and double take two slots. For (int, long, String) starting at 1, the loads
                // read slots 1, 2 and 4.
                slot += type.getSize();
            }
        };
    }

    /**
     * Creates a new ParameterInstructionProvider which loads a custom ('new') parameter.
     * @param opcode the load opcode
     * @param index the actual index relative to all parameters
     * @return the created {@link ParameterInstructionProvider}
     */
    static ParameterInstructionProvider withCustomParameter(int opcode, int index) {
        // index is added to startIndex as is. Callers must count two slots for every long or
        // double that comes before it.
        return (list, startIndex) -> list.add(new VarInsnNode(opcode, startIndex + index));
    }

    /**
     * Adds the instructions for loading the parameters into the {@link InsnList}.
     *
     * @param list the instruction node
     * @param startParameterIndex the start index of the parameter
     */
    void addParameterInstructions(InsnList list, int startParameterIndex);

    /**
     * Creates a chained {@link ParameterInstructionProvider}. The instructions of this provider will be executed before.
     * @param after the after provider
     * @return the chained {@link ParameterInstructionProvider}
     * @throws NullPointerException if after is null
     */
    default ParameterInstructionProvider andThen(ParameterInstructionProvider after) {
        Objects.requireNonNull(after);
        // Both providers get the same start index. This provider's loads are pushed first, so the
        // values reach the stack in that order.
        return (list, startParamIdx) -> {
            addParameterInstructions(list, startParamIdx);
            after.addParameterInstructions(list, startParamIdx);
        };
    }
}
