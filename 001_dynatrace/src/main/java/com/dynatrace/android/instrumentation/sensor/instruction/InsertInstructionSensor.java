/*
 * Builds an instruction sensor from a call filter and an InstructionFactory: each matched call
 * node gets freshly created instructions inserted directly after it. The public constructors
 * differ only in how the filter matches, and neither checks the owner class.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;

/**
 * Simple sensor which inserts instructions right after a method call.
 */
public class InsertInstructionSensor extends InstructionSensorImpl {
    /**
     * Matches every call of a method with the given name, whatever its descriptor.
     *
     * @param methodName the method name, e.g. "&lt;init&gt;" for constructor calls
     * @param factory creates the instructions to insert after the call
     */
    public InsertInstructionSensor(String methodName, TransformerUtils.InstructionFactory factory) {
        this((owner, name, desc) -> name.equals(methodName), factory);
    }

    /**
     * Matches every call with the name and descriptor of the given method.
     *
     * @param method the called method
     * @param factory creates the instructions to insert after the call
     */
    public InsertInstructionSensor(Method method, TransformerUtils.InstructionFactory factory) {
        // The descriptor is derived from the reflective method on each test, e.g.
        // (Ljava/lang/String;)V for a void method taking a String, so only that exact overload
        // matches.
        this((owner, name, desc) -> name.equals(method.getName()) && desc.equals(Type.getMethodDescriptor(method)), factory);
    }

    private InsertInstructionSensor(InstructionFilter filter, TransformerUtils.InstructionFactory factory) {
        super(filter, (list, node) -> {
            // One InsnList is built per matched call, so no instruction node is shared between
            // call sites.
            InsnList instructions = new InsnList();
            factory.addInstructions(instructions);
            // Inserting after the node makes the new instructions run once the call has returned.
            list.insert(node, instructions);
        });
    }
}
