/*
 * Decides whether a class or a method is left out of instrumentation, using lists of class-level
 * and method-level filters. Every exclusion is recorded in a sorted report. `Instrumentor` calls
 * `filterClass` once per class and `filterMethod` for each method with code. A fixed list of exact
 * class names overrides any matching filter, so those classes and their methods are never
 * excluded.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusionManager {
    private static final Logger logger = LoggerFactory.getLogger("ExclusionManager");

    /**
     * Checked only after a filter has matched; entries are exact dotted names.
     */
    private static final List<String> alwaysIncludeClasses = Arrays.asList("okhttp3.OkHttpClient",
                                                                            "okhttp3.OkUrlFactory",
                                                                            "com.dynatrace.android.agent.conf.ConfigurationFactory",
                                                                            "com.dynatrace.android.agent.conf.ConfigurationBuilder",
                                                                            "com.dynatrace.android.agent.conf.ConfigurationPreset",
                                                                            "com.dynatrace.android.app.Application");
    private static final List<String> alwaysExcludePackages = Arrays.asList("okhttp3", "com.dynatrace.android"); //always exclude these packages

    private List<MethodLevelFilter> methodFilter;
    private List<ClassLevelFilter> classFilter;
    private Set<String> exclusionReport;

    /**
     * Appends package filters to the given `classFilter` list in place, so that list must accept
     * additions.
     */
    public ExclusionManager(List<ClassLevelFilter> classFilter, List<MethodLevelFilter> methodFilter) {
        this.classFilter = classFilter;
        this.methodFilter = methodFilter;
        this.exclusionReport = new TreeSet<>();

        for (String filter : alwaysExcludePackages) {
            this.classFilter.add(new PackageExclusionFilter(filter));
        }
    }


    public boolean filterClass(ClassNode classNode) {
        // Converts internal names to dotted form, e.g. "a/b/C" into "a.b.C", which is the form the
        // filters and the override list use.
        final String fullClassName = classNode.name.replaceAll("/", ".");
        for (ClassLevelFilter filter : classFilter) {
            if(filter.filter(fullClassName)) {
                // The first matching filter decides. A listed class returns false right away
                // without consulting the remaining filters.
                if (alwaysIncludeClasses.contains(fullClassName)) {
                    return false;
                }
                logExclusion(fullClassName, null);
                return true;
            }
        }
        return false;
    }

    public boolean filterMethod(ClassNode classNode, MethodNode methodNode) {
        final String fullClassName = classNode.name.replaceAll("/", ".");
        for (MethodLevelFilter excludeFilter : methodFilter) {
            if(excludeFilter.filter(fullClassName, methodNode.name, methodNode.desc)){
                if (alwaysIncludeClasses.contains(fullClassName)) {
                    return false;
                }
                logExclusion(fullClassName, methodNode);
                return true;
            }
        }
        return false;
    }

    private void logExclusion(String fullClassName, MethodNode methodNode) {
        String fullName = fullClassName;
        String type = "class:  ";
        if (methodNode != null) {
            // Method entries look like "a.b.C#run()V"; class entries carry only the class name.
            fullName = fullName + "#" + methodNode.name + methodNode.desc;
            type = "method: ";
        }
        logger.debug("excluded {} from instrumentation", fullName);
        // A `TreeSet` keeps the report sorted and stores repeated exclusions of the same name
        // once.
        exclusionReport.add(type + fullName);
    }

    /**
     * Returns the live set, so later exclusions show up in a set obtained earlier.
     */
    public Set<String> getExclusionReport() {
        return exclusionReport;
    }
}
