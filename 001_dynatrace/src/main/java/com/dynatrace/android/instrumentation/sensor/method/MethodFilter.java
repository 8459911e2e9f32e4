package com.dynatrace.android.instrumentation.sensor.method;

/**
 * With this class it is possible to specify a class and a method which should be sensored.
 */
@FunctionalInterface
public interface MethodFilter {
    /**
     * Checks whether the given method should be sensored.
     *
     * @param owner the class
     * @param name the method name
     * @param desc the Byte-Code signature
     * @return true if it should be sensored
     */
    boolean matchMethod(Class<?> owner, String name, String desc);
}
