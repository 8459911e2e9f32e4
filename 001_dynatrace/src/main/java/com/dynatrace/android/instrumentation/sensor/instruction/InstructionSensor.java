package com.dynatrace.android.instrumentation.sensor.instruction;

/**
 * A sensor that instruments the method calls it matches.
 */
public interface InstructionSensor extends InstructionFilter, InstructionTransformation {
}
