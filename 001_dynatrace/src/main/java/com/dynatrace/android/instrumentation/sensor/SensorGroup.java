/*
 * Generic over the sensor type, so the factories use it for both method sensors and instruction
 * sensors.
 */
package com.dynatrace.android.instrumentation.sensor;

import java.util.List;

/**
 * Sensors that apply to the classes the group matches, under one unique key.
 *
 * @param <T> the sensor type
 */
public interface SensorGroup<T> {
    /**
     * @return the unique key of the group, recorded in the incremental state
     */
    String getKey();

    /**
     * @param clazz the instrumented class, or the owner of a called method
     * @return true if the sensors of this group apply to the class
     */
    boolean matchClass(Class<?> clazz);

    /**
     * The sensors that apply wherever matchClass returns true.
     */
    List<T> getSensors();
}
