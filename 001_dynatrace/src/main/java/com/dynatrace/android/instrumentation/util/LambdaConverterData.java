/*
 * Pairs a generated method with the call instruction inside it, so a caller that inserts the
 * method into a class can still reach that call directly.
 */
package com.dynatrace.android.instrumentation.util;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The method a lambda's implementation call was moved into, and that call inside it.
 */
public class LambdaConverterData {
    public MethodNode methodNode;
    public MethodInsnNode methodInsnNode;

    public LambdaConverterData(MethodNode methodNode, MethodInsnNode methodInsnNode) {
        this.methodNode = methodNode;
        this.methodInsnNode = methodInsnNode;
    }
}
