package com.dynatrace.android.instrumentation.filter;

/**
 * Decides whether a whole class is excluded from instrumentation.
 */
@FunctionalInterface
public interface ClassLevelFilter {
    /**
     * @param className the fully qualified class name, e.g. "com.example.Foo"
     * @return true if the class is excluded
     */
    boolean filter(String className);
}
