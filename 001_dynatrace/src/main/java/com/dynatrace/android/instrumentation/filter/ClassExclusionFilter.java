/*
 * Matches by plain string comparison on dotted class names.
 */
package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes a class and its nested classes.
 */
public class ClassExclusionFilter implements ClassLevelFilter {
    private String className;

    public ClassExclusionFilter(String className) {
        this.className = className;
    }

    @Override
    public boolean filter(String className) {
        // For "com.example.Foo", the name "com.example.Foo$Bar" matches but "com.example.FooBar"
        // does not.
        return className.equals(this.className) || className.startsWith(this.className + "$");
    }
}
