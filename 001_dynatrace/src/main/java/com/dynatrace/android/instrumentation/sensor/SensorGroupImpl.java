/*
 * Stores a key, a class predicate and a sensor list as given. The varargs constructors funnel into
 * the list constructor, and the Class variant first turns the class into an assignability test.
 */
package com.dynatrace.android.instrumentation.sensor;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Default implementation of {@link SensorGroup}.
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {
    private String key;
    private Predicate<Class<?>> filter;
    private List<T> sensors;

    /**
     * Creates a group matching the given class and its subtypes.
     */
    @SafeVarargs
    public SensorGroupImpl(String key, Class<?> clazz, T... sensors) {
        // clazz::isAssignableFrom matches clazz itself and every subclass or implementation, e.g.
        // a LocationListener group matches LocationTracker.
        this(key, clazz::isAssignableFrom, sensors);
    }

    @SafeVarargs
    public SensorGroupImpl(String key, Predicate<Class<?>> filter, T... sensors) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding sensors to it
        // later fails.
        this(key, filter, Arrays.asList(sensors));
    }

    public SensorGroupImpl(String key, Predicate<Class<?>> filter, List<T> sensors) {
        this.key = key;
        this.filter = filter;
        this.sensors = sensors;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean matchClass(Class<?> clazz) {
        return filter.test(clazz);
    }

    @Override
    public List<T> getSensors() {
        // Returns the stored list itself, as passed to the constructor.
        return sensors;
    }
}
