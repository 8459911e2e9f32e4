/*
 * Puts the argument loads and the static call at the very start of the body, ahead of every
 * original instruction, so the call runs once per invocation.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

/**
 * Calls a static method at the start of the transformed method.
 */
public class StartMethodTransformation implements MethodTransformation {
    private Method staticMethod;
    private ParameterInstructionProvider parameters;

    /**
     * @param staticMethod the static method to call
     * @param parameters loads the arguments of the call
     */
    public StartMethodTransformation(Method staticMethod, ParameterInstructionProvider parameters) {
        this.staticMethod = staticMethod;
        this.parameters = parameters;
    }

    @Override
    public void transformMethod(MethodNode method, int startParameterIndex) {
        InsnList instructions = new InsnList();
        // Unlike ExitMethodTransformation, there is no null check here, so a provider is required.
        parameters.addParameterInstructions(instructions, startParameterIndex);
        instructions.add(Utils.generateMethodCall(staticMethod));
        // Without a position, insert adds the list at the head of the method's instructions.
        method.instructions.insert(instructions);
    }
}
