/*
 * Replaces a method's body with a plain return of null and keeps its signature, so it only fits
 * methods that return a reference type.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the body of ConfigurationFactory.getConfiguration, so that it returns null and the app
 * starts the agent itself.
 */
public class ManualStartTransformation implements MethodTransformation {

    /**
     * @param classLoader not needed, as the new body refers to no class
     */
    public ManualStartTransformation(ClassLoader classLoader) {
    }

    @Override
    public void transformMethod(MethodNode method, int startParameterIndex) {
        // Handlers and local variable ranges refer to labels of the removed body, so they are
        // cleared along with it.
        method.tryCatchBlocks.clear();
        method.localVariables.clear();
        method.instructions.clear();
        method.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        method.instructions.add(new InsnNode(Opcodes.ARETURN));
    }
}
