/*
 * Static helpers that pick the configuration for a build variant by pattern match, copy a
 * configuration, and turn its exclude options into the class-level and method-level filters of an
 * ExclusionManager.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Selects, copies and translates variant configurations.
 */
public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    /**
     * A configuration applies when its variantFilter, or its name if no filter is set, is found in
     * the variant name, ignoring case: "debug" applies to "freeDebug". The container is ordered by
     * name, and the first configuration that applies is used.
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension,
            String variantName) {
        // Returns Optional.empty when no configuration applies. The pattern is compiled anew for
        // each configuration on every call.
        return extension.getConfigurations().stream()
                .filter(configuration -> {
                    String filter = configuration.getVariantFilter() != null ? configuration.getVariantFilter()
                            : configuration.getName();
                    // The filter is a regular expression matched with find, so it may hit anywhere
                    // in the name; "^release$" takes only the exact name. A filter with invalid
                    // syntax throws PatternSyntaxException.
                    return Pattern.compile(filter, Pattern.CASE_INSENSITIVE).matcher(variantName).find();
                })
                .findFirst();
    }

    public static VariantConfiguration copy(VariantConfiguration configuration) {
        return new VariantConfiguration(configuration);
    }

    public static ExclusionManager generateExclusionManager(VariantConfiguration configuration) {
        ExcludeOptions exclude = configuration.getExclude();
        return new ExclusionManager(exclude.getClassLevelFilter(), exclude.getMethodLevelFilter());
    }
}
