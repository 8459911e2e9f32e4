package com.dynatrace.android.instrumentation.sensor.method;

/**
 * A sensor that instruments the methods it matches.
 */
public interface MethodSensor extends MethodFilter, MethodTransformation {
}
