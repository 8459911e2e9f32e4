/*
 * Holds what the build script's dynatrace block sets: the APKit folder and, per product flavor,
 * the application id, the endpoints and the agent properties. The DSL methods run their actions at
 * once against defaultConfig or the productFlavors container. Tasks read the result per variant
 * through findProductFlavor and apkitDir.
 */
package com.dynatrace.tools.android;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;

/**
 * The "dynatrace" extension: where APKit lies, and the instrumentation settings of the default
 * configuration and of each product flavor, e.g.
 * <pre>
 * dynatrace {
 *     apkitDir 'apkit'
 *     defaultConfig { applicationId '...'; beaconURL '...'; agentProperties DTXLogLevel: 'debug' }
 *     productFlavors { paid { environmentId '...'; cluster '...' } }
 * }
 * </pre>
 */
public class DynatraceConfig {

    private final Project project;
    private final ProductFlavor defaultConfig = new ProductFlavor("defaultConfig");
    /**
     * Gradle's container creates each entry through the ProductFlavor(String) constructor when the
     * script names a flavor.
     */
    private final NamedDomainObjectContainer<ProductFlavor> productFlavors;
    private Object apkitDir;

    public DynatraceConfig(Project project) {
        this.project = project;
        this.productFlavors = project.container(ProductFlavor.class);
    }

    /**
     * Resolved against the project folder, like any path given to project.file.
     */
    public void apkitDir(Object apkitDir) {
        this.apkitDir = apkitDir;
    }

    public File apkitDir() {
        // Resolved on each call, so the current project folder applies; null while the script has
        // not set it.
        return apkitDir == null ? null : project.file(apkitDir);
    }

    public void defaultConfig(Action<? super ProductFlavor> action) {
        // The action works on the same object each time, so two defaultConfig blocks add up rather
        // than replace each other.
        action.execute(defaultConfig);
    }

    public void productFlavors(Action<? super NamedDomainObjectContainer<ProductFlavor>> action) {
        action.execute(productFlavors);
    }

    /**
     * The settings of the named flavor; an app without flavors (an empty name) or a flavor that is
     * not configured here gets those of the default configuration.
     */
    public ProductFlavor findProductFlavor(String flavorName) {
        final ProductFlavor flavor = productFlavors.findByName(flavorName);
        // There is no per-field fall-back: a flavor configured here takes none of defaultConfig's
        // values, so one that sets only environmentId has a null beaconURL.
        return flavor != null ? flavor : defaultConfig;
    }

    /**
     * The instrumentation settings of one flavor.
     */
    public static class ProductFlavor {
        private final String name;
        private String applicationId;
        private String beaconURL;
        private String environmentId;
        private String cluster;
        private String startupPath;
        /**
         * Iteration follows the order given; a repeated key takes the new value but keeps its
         * first place.
         */
        private final Map<String, String> agentProperties = new LinkedHashMap<>();

        public ProductFlavor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void applicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public void beaconURL(String beaconURL) {
            this.beaconURL = beaconURL;
        }

        public void environmentId(String environmentId) {
            this.environmentId = environmentId;
        }

        public void cluster(String cluster) {
            this.cluster = cluster;
        }

        public void startupPath(String startupPath) {
            this.startupPath = startupPath;
        }

        /**
         * Adds to the properties given before; APKit receives them unchanged.
         */
        public void agentProperties(Map<String, String> agentProperties) {
            this.agentProperties.putAll(agentProperties);
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getBeaconURL() {
            return beaconURL;
        }

        public String getEnvironmentId() {
            return environmentId;
        }

        public String getCluster() {
            return cluster;
        }

        public String getStartupPath() {
            return startupPath;
        }

        public Map<String, String> getAgentProperties() {
            // Returns the field itself, so changes made by the caller show in this flavor.
            return agentProperties;
        }
    }
}
