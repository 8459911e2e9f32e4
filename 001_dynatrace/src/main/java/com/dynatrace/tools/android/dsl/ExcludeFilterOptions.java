/*
 * Holds one custom exclusion rule as three pattern strings, for class name, method name and method
 * description, each set by a DSL method without a set prefix. Every part defaults to the wildcard,
 * so an untouched instance leaves all three parts open. Copying, equality and hash code all use
 * the three fields.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class ExcludeFilterOptions implements Serializable {
    /**
     * Default for each part, so a rule that sets only methodName still leaves class name and
     * description at the wildcard.
     */
    private static final String WILDCARD = ".*";
    private String className;
    private String methodName;
    private String methodDescription;

    public ExcludeFilterOptions() {
        this(WILDCARD, WILDCARD, WILDCARD);
    }

    /**
     * Copy constructor used by ExcludeOptions when duplicating its rules. Strings are immutable,
     * so sharing them is enough.
     */
    ExcludeFilterOptions(ExcludeFilterOptions source) {
        this(source.className, source.methodName, source.methodDescription);
    }

    /**
     * Accepts any values, including null; nothing here validates the patterns.
     */
    ExcludeFilterOptions(String className, String methodName, String methodDescription) {
        this.className = className;
        this.methodName = methodName;
        this.methodDescription = methodDescription;
    }

    public String getClassName() {
        return className;
    }

    public void className(String classNameFilter) {
        this.className = classNameFilter;
    }

    public String getMethodName() {
        return methodName;
    }

    public void methodName(String methodNameFilter) {
        this.methodName = methodNameFilter;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public void methodDescription(String methodDescriptionFilter) {
        this.methodDescription = methodDescriptionFilter;
    }

    /**
     * Two rules are equal when all three patterns match, for example two default instances built
     * separately.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExcludeFilterOptions)) {
            return false;
        }
        ExcludeFilterOptions that = (ExcludeFilterOptions) other;
        return Objects.equals(className, that.className) && Objects.equals(methodName, that.methodName)
                && Objects.equals(methodDescription, that.methodDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, methodDescription);
    }

    @Override
    public String toString() {
        return "ExcludeFilterOptions{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodDescription='" + methodDescription + '\'' +
                '}';
    }
}
