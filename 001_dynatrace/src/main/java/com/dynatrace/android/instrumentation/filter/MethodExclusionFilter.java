/*
 * Compares a single "class.method" string and never looks at parameters.
 */
package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes every method of a name in a class, given as "com.example.Foo.methodName".
 */
public class MethodExclusionFilter implements MethodLevelFilter {
    private String method;

    public MethodExclusionFilter(String method) {
        this.method = method;
    }

    @Override
    public boolean filter(String className, String methodName, String methodDescription) {
        // The descriptor is ignored, so "com.example.Foo.run" excludes every overload of run in
        // com.example.Foo.
        return method.equals(className + "." + methodName);
    }
}
