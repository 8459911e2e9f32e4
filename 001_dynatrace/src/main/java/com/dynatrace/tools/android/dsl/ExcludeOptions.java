/*
 * Collects a variant's exclusion settings: lists of packages, classes and methods plus custom
 * filter rules, filled by DSL methods that append rather than replace. getClassLevelFilter turns
 * packages and classes into class-level filter objects. getMethodLevelFilter turns methods and
 * custom rules into method-level ones. Only an instance made through the public constructor holds
 * an instantiator, and filter() needs it to create rules.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.CustomExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class ExcludeOptions implements Serializable {
    private List<String> packages;
    private List<String> classes;
    private List<String> methods;
    private List<ExcludeFilterOptions> filters;

    /**
     * Used only by filter(). Being transient, it is skipped by serialization, and the copy and
     * list constructors leave it null.
     */
    private transient Instantiator instantiator = null;

    public ExcludeOptions(Instantiator instantiator) {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        this.instantiator = instantiator;
    }

    /**
     * The copy gets new lists and a new ExcludeFilterOptions per rule, so changing the copy leaves
     * the source untouched. The copy has no instantiator.
     */
    ExcludeOptions(ExcludeOptions source) {
        this(new ArrayList<>(source.packages), new ArrayList<>(source.classes), new ArrayList<>(source.methods),
                source.filters.stream().map(ExcludeFilterOptions::new).collect(Collectors.toList()));
    }

    ExcludeOptions(List<String> packages, List<String> classes, List<String> methods, List<ExcludeFilterOptions> filters) {
        this.packages = packages;
        this.classes = classes;
        this.methods = methods;
        this.filters = filters;
    }

    /**
     * Each single-argument overload appends one entry, and each varargs overload appends all given
     * entries in order. Duplicates are kept.
     */
    public void packages(String _package) {
        packages.add(_package);
    }

    public void packages(String... packages) {
        this.packages.addAll(Arrays.asList(packages));
    }

    public void classes(String _class) {
        classes.add(_class);
    }

    public void classes(String... classes) {
        this.classes.addAll(Arrays.asList(classes));
    }

    public void methods(String method) {
        methods.add(method);
    }

    public void methods(String... methods) {
        this.methods.addAll(Arrays.asList(methods));
    }

    /**
     * Creates a rule with wildcard defaults, lets the action narrow it, then appends it. An empty
     * block still adds a rule with all three parts at the wildcard.
     */
    public void filter(Action<? super ExcludeFilterOptions> action) {
        ExcludeFilterOptions excludeFilterOptions = instantiator.newInstance(ExcludeFilterOptions.class);
        action.execute(excludeFilterOptions);
        filters.add(excludeFilterOptions);
    }

    /**
     * Getters return the live lists, so a caller that adds to them changes this configuration.
     */
    public List<String> getPackages() {
        return packages;
    }

    public List<String> getClasses() {
        return classes;
    }

    public List<String> getMethods() {
        return methods;
    }

    public List<ExcludeFilterOptions> getFilter() {
        return filters;
    }

    /**
     * Package filters come first, then class filters, each in insertion order. For example,
     * packages [a, b] and classes [C] give three filters, in that order. The null checks let the
     * list constructor receive null lists.
     */
    List<ClassLevelFilter> getClassLevelFilter() {
        List<ClassLevelFilter> filters = new ArrayList<>();
        if (packages != null) {
            for (String packageFilterStr : packages) {
                filters.add(new PackageExclusionFilter(packageFilterStr));
            }
        }

        if (classes != null) {
            for (String classFilterStr : classes) {
                filters.add(new ClassExclusionFilter(classFilterStr));
            }
        }
        return filters;
    }

    List<MethodLevelFilter> getMethodLevelFilter() {
        List<MethodLevelFilter> filters = new ArrayList<>();
        if (methods != null) {
            for (String methodFilterStr : methods) {
                filters.add(new MethodExclusionFilter(methodFilterStr));
            }
        }

        // Custom rules follow the plain method filters. Unlike the other lists, filters is read
        // without a null check, so it must be non-null here.
        for (ExcludeFilterOptions excludeFilterOptions : this.filters) {
            filters.add(new CustomExclusionFilter(excludeFilterOptions.getClassName(),
                    excludeFilterOptions.getMethodName(), excludeFilterOptions.getMethodDescription()));
        }

        return filters;
    }

    /**
     * Lists are compared by content and order, and the instantiator is ignored, so a copy equals
     * its source.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExcludeOptions)) {
            return false;
        }
        ExcludeOptions that = (ExcludeOptions) other;
        return Objects.equals(packages, that.packages) && Objects.equals(classes, that.classes)
                && Objects.equals(methods, that.methods) && Objects.equals(filters, that.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packages, classes, methods, filters);
    }

    @Override
    public String toString() {
        return "ExcludeOptions{" +
                "packages=" + packages +
                ", classes=" + classes +
                ", methods=" + methods +
                ", filters=" + filters +
                '}';
    }
}
