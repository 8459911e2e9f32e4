package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/**
 * With this class it's possible to transform a whole method.
 */
@FunctionalInterface
public interface MethodTransformation {
    /**
     * Transforms the given method.
     *
     * @param method the method
     * @param startParameterIndex the local variable slot of the method's first parameter
     */
    void transformMethod(MethodNode method, int startParameterIndex);
}
