/*
 * Method sensor that can also build a MethodNode for a class lacking the method.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public interface MandatoryMethodSensor extends MethodSensor {
    MethodNode transformForMissingMethod(ClassNode clazz);
}
