package com.dynatrace.android.instrumentation.sensor.instruction;

/**
 * With this class it is possible to specify the method calls which should be sensored.
 */
@FunctionalInterface
public interface InstructionFilter {
    /**
     * Checks whether the given method call should be sensored.
     *
     * @param owner the owner class of the called method
     * @param name the method name
     * @param desc the Byte-Code signature
     * @return true if it should be sensored
     */
    boolean matchInstruction(Class<?> owner, String name, String desc);
}
