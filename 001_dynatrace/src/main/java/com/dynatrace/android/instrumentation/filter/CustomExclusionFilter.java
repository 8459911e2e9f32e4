/*
 * Excludes a method when the class, method and descriptor regexes all match. `find()` matches a
 * substring, so an unanchored pattern such as "Foo" matches "com.FooBar".
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomExclusionFilter implements MethodLevelFilter{
    private Pattern classPattern;
    private Pattern methodPattern;
    private Pattern descPattern;

    /**
     * An invalid regex makes `Pattern.compile` throw here, at construction time, not while
     * filtering.
     */
    public CustomExclusionFilter(String classRegex, String methodRegex, String descRegex){
        this.classPattern = Pattern.compile(classRegex);
        this.methodPattern = Pattern.compile(methodRegex);
        this.descPattern = Pattern.compile(descRegex);
    }

    @Override
    public boolean filter(String className, String methodName, String methodDescription) {
        Matcher classMatcher = classPattern.matcher(className);
        Matcher methodMatcher = methodPattern.matcher(methodName);
        Matcher descMatcher = descPattern.matcher(methodDescription);

        return classMatcher.find() && methodMatcher.find() && descMatcher.find();
    }
}
