package com.dynatrace.android.instrumentation.sensor.instruction;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Simple sensor which replaces a method instruction with another method call.
 */
public class ReplaceInstructionSensor extends InstructionSensorImpl {
    /**
     * Constructor which instruments every specified method call independently of the owner.
     *
     * @param origMethodName the method name
     * @param origMethodDesc the method signature (ByteCode)
     * @param instrMethodClass the internal name of the instrumentation method class
     * @param instrMethodName the instrumentation method name
     * @param instrMethodDesc the instrumentation method signature (ByteCode)
     */
    public ReplaceInstructionSensor(String origMethodName, String origMethodDesc, String instrMethodClass, String instrMethodName, String instrMethodDesc) {
        // The owner is ignored, so a call with this name and descriptor matches whatever class it
        // is made on. The call is swapped in place for an INVOKESTATIC. The receiver and arguments
        // already on the stack are passed as they are, so instrMethodDesc must take exactly those
        // values, receiver first for instance calls.
        super((owner, name, desc)
                -> name.equals(origMethodName) && desc.equals(origMethodDesc),
            (list, node)
                -> list.set(node, new MethodInsnNode(Opcodes.INVOKESTATIC, instrMethodClass, instrMethodName, instrMethodDesc, false)));
    }

    /**
     * Constructor which instruments every specified method call independently of the owner.
     *
     * @param origMethod the method to replace
     * @param instrMethod the method to call instead
     */
    public ReplaceInstructionSensor(Method origMethod, Method instrMethod) {
        // Descriptors come from the reflected signatures, e.g. String.valueOf(int) gives
        // "(I)Ljava/lang/String;". The declaring class becomes its slash-separated internal name.
        this(origMethod.getName(), Type.getType(origMethod).getDescriptor(),
                Type.getInternalName(instrMethod.getDeclaringClass()), instrMethod.getName(), Type.getType(instrMethod).getDescriptor());
    }
}
