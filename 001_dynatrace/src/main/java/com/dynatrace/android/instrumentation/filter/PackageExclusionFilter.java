/*
 * Matches on a name prefix only, with no class loading.
 */
package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes the classes of a package and of its sub packages.
 */
public class PackageExclusionFilter implements ClassLevelFilter {
    private String packagePrefix;

    public PackageExclusionFilter(String packageName) {
        // The trailing dot stops "com.example" from matching "com.examples.Bar" while still
        // covering "com.example.sub.Baz".
        this.packagePrefix = packageName + ".";
    }

    @Override
    public boolean filter(String className) {
        return className.startsWith(packagePrefix);
    }
}
