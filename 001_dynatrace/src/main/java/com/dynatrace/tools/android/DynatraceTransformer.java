/*
 * Rewrites the class files of the project, its subprojects and its external libraries for one
 * build variant, either passing them through unchanged or running them through an instrumentor.
 * The public transform method picks the variant's configuration from a map that
 * addVariantSpecificConfiguration fills beforehand, resets its per-run files in the task's
 * temporary directory, then calls the private overload. That overload builds a class path from the
 * boot class path and the inputs, adds helper jars for the HTTP libraries it detects, builds an
 * instrumentor, and runs it through a BuildArtifactTransformer with a state tracker saved to a
 * serialized file. If the incremental state proves invalid, the whole run is repeated once as a
 * full run.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.tools.android.classpath.ClassPathManager;
import com.dynatrace.tools.android.classpath.ClassPathSpecificConfiguration;
import com.dynatrace.tools.android.classpath.InstrumentationLibraryManager;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.transformation.BuildArtifactTransformer;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.file.Directory;
import org.gradle.api.provider.Provider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DynatraceTransformer extends Transform {
  private static final Logger logger = LoggerFactory.getLogger("DynatraceTransformer");

  private DynatraceExtension extension;
  private AppExtension appExtension;
  /**
   * Absolute path of transform.ser in the temporary directory. The public transform sets it before
   * the private overload reads it, so the tracker can keep state between incremental runs.
   */
  private String fileSerializationName;
  /**
   * Target of dumpClass; any leftover from an earlier run is deleted at the start of each run.
   */
  private File dumpFile;
  /**
   * Directory holding the helper jars; it is resolved only when instrumentation actually runs and
   * is then passed to InstrumentationLibraryManager.
   */
  private Provider<Directory> storeLibsOutput;

  /**
   * Keyed by variant name; a variant missing here is left uninstrumented, or fails the build in
   * strict mode.
   */
  private Map<String, VariantConfiguration> variantSpecificConfiguration;

  DynatraceTransformer(
      DynatraceExtension extension,
      AppExtension appExtension,
      Provider<Directory> storeLibsOutput) {
    this.extension = extension;
    this.appExtension = appExtension;
    this.storeLibsOutput = storeLibsOutput;
    this.variantSpecificConfiguration = new HashMap<>();
  }

  @Override
  public String getName() {
    return "dynatraceTransformer";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    return ImmutableSet.of(QualifiedContent.DefaultContentType.CLASSES);
  }

  @Override
  public Set<? super QualifiedContent.Scope> getScopes() {
    return ImmutableSet.of(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES,
        QualifiedContent.Scope.SUB_PROJECTS);
  }

  @Override
  public Set<QualifiedContent.Scope> getReferencedScopes() {
    return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
  }

  @Override
  public boolean isIncremental() {
    return true;
  }

  /**
   * Both flags are declared as non-file inputs, so toggling either one counts as an input change
   * and previous outputs are not reused.
   */
  @Override
  public Map<String, Object> getParameterInputs() {
    Map<String, Object> map = new HashMap<>();
    map.put("isPluginEnabled", extension.isPluginEnabled());
    map.put("isStrictMode", extension.isStrictMode());
    return map;
  }

  @Override
  public boolean isCacheable() {
    return true;
  }

  @Override
  public void transform(TransformInvocation transformInvocation)
      throws TransformException, IOException {
    // Stays null in every case that should skip instrumentation (plugin disabled, no match in
    // non-strict mode, configuration disabled); null then selects the pass-through path in the
    // overload.
    VariantConfiguration configuration = null;
    if (!extension.isPluginEnabled()) {
      logger.debug("Dynatrace Android Gradle plugin is disabled");
    } else {
      String variantName = transformInvocation.getContext().getVariantName();
      configuration = variantSpecificConfiguration.get(variantName);
      if (configuration == null) {
        // In strict mode an unmapped variant fails the build instead of silently passing its
        // classes through.
        if (extension.isStrictMode()) {
          throw new TransformException("Variant '" + variantName + "' has no matching configuration");
        } else {
          logger.debug("Variant '{}' has no matching configuration", variantName);
        }
      } else {
        logger.debug("Variant '{}' will use configuration '{}'", variantName, configuration.getName());
        logger.debug("{}", configuration);
        if (!configuration.isEnabled()) {
          logger.debug("Instrumentation is disabled");
          configuration = null;
        }
      }
    }

    File tempDir = transformInvocation.getContext().getTemporaryDir();
    fileSerializationName = tempDir.getAbsolutePath() + File.separator + "transform.ser";

    // Deleting a stale dump means any dump present after the run came from this run.
    dumpFile = new File(tempDir, "error.class.dump");
    if (dumpFile.exists()) {
      dumpFile.delete();
    }

    boolean isIncremental = transformInvocation.isIncremental();
    logger.debug("Start " + (isIncremental ? "incremental" : "non-incremental") + " transformation");
    // Only an incremental run is retried, and the retry is non-incremental, so it first deletes
    // all outputs; the same error in a full run becomes a TransformException.
    try {
      transform(transformInvocation, isIncremental, configuration);
    } catch (InvalidIncrementalStateException e) {
      if (!isIncremental) {
        throw new TransformException("Unexpected error obtained. Please open a support ticket", e);
      } else {
        logger.debug("Switch from incremental to non-incremental transformation");
        try {
          transform(transformInvocation, false, configuration);
        } catch (InvalidIncrementalStateException e1) {
          throw new TransformException("Unexpected error obtained. Please open a support ticket", e1);
        }
      }
    }
  }

  /**
   * Produces outputs for one pass; it throws InvalidIncrementalStateException up to the caller,
   * which decides whether to retry.
   */
  private void transform(TransformInvocation transformInvocation, boolean isIncremental,
      VariantConfiguration configuration) throws TransformException, IOException,
      InvalidIncrementalStateException {
    TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();

    // A full run starts from empty outputs, so classes that were removed from the inputs do not
    // linger.
    if (!isIncremental) {
      logger.debug("Delete all files for non-incremental build");
      outputProvider.deleteAll();
    }

    if (configuration == null) {
      File fileSerialization = new File(fileSerializationName);
      if (fileSerialization.exists()) {
        fileSerialization.delete(); // no state is tracked for a non-instrumented build
      }
      BuildArtifactTransformer transformer =
          new BuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental);
      transformer.handleTransformation(transformInvocation);

      return;
    }

    ClassPathManager cpManager = new ClassPathManager(appExtension.getBootClasspath(),
        transformInvocation.getInputs(), transformInvocation.getReferencedInputs());

    // Only the OkHttp3 and HttpClient sensors enabled in the configuration ask the class path scan
    // to look for those libraries; the result, libs, records what the scan reports.
    ClassPathSpecificConfiguration shouldCheckForLibs =
        new ClassPathSpecificConfiguration(
            configuration.getWebRequests().getSensors().isOkhttp3(),
            configuration.getWebRequests().getSensors().isHttpClient());
    ClassPathSpecificConfiguration libs = cpManager.analyzeClassPath(shouldCheckForLibs);

    InstrumentationLibraryManager libManager = new InstrumentationLibraryManager(
        outputProvider, isIncremental, storeLibsOutput.get().getAsFile().toPath());

    // The returned jar paths join the class path below, so the class loader sees them alongside
    // the app's classes.
    List<Path> additionalClassPathJars = libManager.addAllInternalLibraries(libs);

    IncrementalStateTrackerGroup tracker =
        IncrementalStateTrackerGroup.create(fileSerializationName, isIncremental);

    // With a null parent, the loader resolves only bootstrap classes and the assembled class path,
    // not the plugin's own classes; try-with-resources closes it once the transformation ends.
    try (URLClassLoader classLoader =
        URLClassLoader.newInstance(cpManager.buildClassPath(additionalClassPathJars), null)) {

      logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));

      ExclusionManager exclusionManager = VariantConfigurationUtil.generateExclusionManager(configuration);

      Instrumentor instrumentor =
              new InstrumentorConfigurator(libs, configuration, exclusionManager)
                      .generateVariantSpecificInstrumentor(classLoader, this::dumpClass);

      BuildArtifactTransformer transformer =
          new BuildArtifactTransformer(new InstrumentedBuild(instrumentor, tracker), isIncremental);
      transformer.handleTransformation(transformInvocation);
      // The state is saved only after handleTransformation returns; if it throws, no tracker state
      // is written.
      tracker.store();

      Set<String> exclusionReport = exclusionManager.getExclusionReport();
      if (!exclusionReport.isEmpty()) {
        logger.debug("The following classes/methods have been excluded from instrumentation:");
        // Sorted so that the log order is stable from run to run.
        exclusionReport.stream().sorted(String::compareTo).forEach(s -> {
          logger.debug("  " + s);
        });
      }
    }
  }

  /**
   * Overwrites dumpFile with the bytes of the latest call. A write failure is only logged, so a
   * failed dump never fails the build.
   */
  private void dumpClass(byte[] bytes) {
    try (OutputStream out = new FileOutputStream(dumpFile)) {
      out.write(bytes);
      out.flush();
    } catch (IOException ioe) {
      logger.info("unable to dump class file", ioe);
    }
  }

  /**
   * A later call with the same variant name replaces the earlier configuration.
   */
  public void addVariantSpecificConfiguration(String name, VariantConfiguration variantConfiguration) {
    this.variantSpecificConfiguration.put(name, variantConfiguration);
  }
}
