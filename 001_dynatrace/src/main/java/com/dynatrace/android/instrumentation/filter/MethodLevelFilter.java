package com.dynatrace.android.instrumentation.filter;

/**
 * Decides whether a method is excluded from instrumentation.
 */
@FunctionalInterface
public interface MethodLevelFilter {
    /**
     * @param className the fully qualified class name, e.g. "com.example.Foo"
     * @param methodName the method name
     * @param methodDescription the Byte-Code signature
     * @return true if the method is excluded
     */
    boolean filter(String className, String methodName, String methodDescription);
}
