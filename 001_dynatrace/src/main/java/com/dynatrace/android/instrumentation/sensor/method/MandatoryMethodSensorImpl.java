package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Specialized implementation of the {@link MethodSensor} which also supports instrumentation for missing methods.
 */
public class MandatoryMethodSensorImpl extends MethodSensorImpl implements MandatoryMethodSensor {
    /**
     * Kept besides the superclass filter because the missing method is generated from this
     * signature.
     */
    private Method method;

    /**
     * Creates a new instance with the specified method and transformation.
     * @param method the method to be sensored
     * @param transformations the transformations to be applied
     */
    public MandatoryMethodSensorImpl(Method method, MethodTransformation... transformations) {
        super(method, transformations);
        this.method = method;
    }

    @Override
    public MethodNode transformForMissingMethod(ClassNode clazz) {
        // The generated method is built against the superclass name of clazz.
        MethodNode methodNode = Utils.generateSyntheticMethod(clazz.superName, method, method.getName(), true);
        // Parameters start at local slot 1 in instance methods because slot 0 holds this. In
        // static methods they start at slot 0.
        transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
        return methodNode;
    }
}
