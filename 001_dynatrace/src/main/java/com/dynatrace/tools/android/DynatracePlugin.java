package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.dsl.VerificationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorApk;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.Directory;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.internal.reflect.Instantiator;
import org.gradle.tooling.UnsupportedVersionException;
import org.gradle.util.GradleVersion;
import org.jetbrains.annotations.NotNull;

public class DynatracePlugin implements Plugin<Project> {

	private final Instantiator instantiator;

	@Inject
	public DynatracePlugin(Instantiator instantiator) {
		this.instantiator = instantiator;
	}

	/**
	 * Builds the prefix of the transform task's name; the capitalized variant name is appended
	 * later. Input types CLASSES and RESOURCES give "transformClassesAndResourcesWith<Name>For".
	 * Sorting keeps the order stable whatever the set's iteration order. The result must equal the
	 * registered task name, or named() fails.
	 */
	private static String generateTransformTaskNamePrefix(Transform transformer) {
		return "transform" + transformer.getInputTypes()
				.stream()
				.map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
				.sorted()
				.collect(Collectors.joining("And"))
				+ "With"
				+ Utils.capitalize(transformer.getName())
				+ "For";
	}

	@Override
	public void apply(@NotNull Project project) {
		// Builds on Gradle older than 5.0 stop here.
		if (GradleVersion.current().compareTo(GradleVersion.version("5.0")) < 0) {
			throw new GradleException("Unsupported Gradle version " + GradleVersion.current().getVersion() + " used");
		}
		// The Android application plugin must already be applied when this runs: hasPlugin only
		// sees plugins applied so far, and getByType(AppExtension) below needs its extension.
		if (!project.getPlugins().hasPlugin("com.android.application")) {
			throw new GradleException(
					"The Dynatrace Android Gradle Plugin can only be applied to Android application projects");
		}
		AGPVersion agpVersion = AGPVersion.determineAGPVersion(com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION);
		// Older versions have already thrown inside determineAGPVersion. Anything not listed,
		// including newer releases, stops the build here.
		if (agpVersion == AGPVersion.VUNKNOWN) {
			throw new UnsupportedVersionException(
					"The version of the Android Gradle Plugin you are using is not yet known to the "
							+ "Dynatrace Android Gradle Plugin.Make sure to use the latest version of the Dynatrace Android Gradle Plugin");
		}

		TaskProvider<StoreLibsTask> storeLibsTaskProvider = project.getTasks()
				.register("storeInstrumentationLibraries",
						StoreLibsTask.class,
						project);

		storeLibsTaskProvider.configure(storeLibsTask -> {
			storeLibsTask.setDescription("Stores the instrumentation libraries for the Dynatrace transformation");
			storeLibsTask.getDestinationDir().set(storeLibsTask.getTemporaryDir());
		});

		// we need access to the AppExtension so we can determine which variants we should be applying or not
		AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);

		// we store our configuration within the DynatraceExtension which is also used to drive part of the configuration
		DynatraceExtension extension = project.getExtensions()
				.create("dynatrace",
						DynatraceExtension.class,
						project,
						instantiator);

		// flatMap keeps the producing task attached to the directory provider. Tasks that take it
		// as input therefore run after storeInstrumentationLibraries.
		Provider<Directory> storeLibsOutput = storeLibsTaskProvider.flatMap(storeLibsTask -> storeLibsTask.getDestinationDir());
		DynatraceTransformer transformer = new DynatraceTransformer(extension, androidExt, storeLibsOutput);
		androidExt.registerTransform(transformer);

		// the variant configurations are verified here, before the transform and manifest tasks get configured.

		// also note, that the configurations access in the gradle build file and via our plugin extension are only valid
		// after most elements of the AGP have been instantiated so we need to do this in afterEvaluate
		project.afterEvaluate(evaluatedProject -> {
			// Verification only runs while the plugin is enabled.
			if (extension.isPluginEnabled()) {
				extension.getConfigurations().configureEach(VerificationUtil::verifyVariantConfiguration);
			}
			// we can now apply our selective transformer logic to each individual variant
			String genericTaskName = generateTransformTaskNamePrefix(transformer);
			androidExt.getApplicationVariants().configureEach((ApplicationVariant applicationVariant) -> {
				// A disabled plugin yields no configuration. The transform then gets no variant
				// settings and caching stays off.
				Optional<VariantConfiguration> result = !extension.isPluginEnabled() ? Optional.<VariantConfiguration>empty()
						: VariantConfigurationUtil.determineVariantConfiguration(extension,
								applicationVariant.getName());
				// locate the task based on our generic name and name of the variant
				TaskProvider<Task> transformTaskProvider = project.getTasks()
						.named(genericTaskName + Utils.capitalize(applicationVariant.getName()));

				transformTaskProvider.configure(transformTask -> {
					TaskInputs input = transformTask.getInputs();
					TaskOutputs output = transformTask.getOutputs();
					boolean caching = false;
					if (result.isPresent()) {
						VariantConfiguration origConf = result.get();
						// before we actually reach the transform step, we need to pick up on the selected
						// configuration
						transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);
						// make a copy of the variant configuration used for instrumenting so we use this as the
						// configuration input instead of the variant one
						input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));
						// only enable caching of this task when the variant configuration is enabled
						caching = origConf.isEnabled();
					}
					// let's hook up the library store to this task
					input.dir(storeLibsOutput).withPropertyName("storeLibs").withPathSensitivity(PathSensitivity.NAME_ONLY);
					// we are pretty much only interested in core Android framework classes, we do not care about
					// any other classes found in the classpath
					input.files(androidExt.getBootClasspath())
							.withPropertyName("bootClasspath")
							.withPathSensitivity(PathSensitivity.NAME_ONLY);
					// Set incremental state location
					output.file(new File(transformTask.getTemporaryDir(), "transform.ser"))
							.withPropertyName("incrementalState");
					// The transform output is cacheable only for variants whose configuration is
					// enabled.
					if (!caching) {
						output.cacheIf((cacheTask) -> false);
					}
				});

				if (result.isPresent()) {
					VariantConfiguration conf = result.get();
					if (conf.isEnabled()) {
						TaskProvider<Task> manifestTaskProvider = project.getTasks()
								.named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
						manifestTaskProvider.configure(manifestProcessorTask -> {
							boolean failsOnWarning = conf.getDebug().isFailOnWarnings();
							TaskInputs input = manifestProcessorTask.getInputs();
							// Declared as an input so that changing the flag makes the manifest
							// task run again instead of staying up to date.
							input.property("failsOnWarning", failsOnWarning);
							// AGP 3.1 and 3.2 use the APK instrumentor. Later known versions use
							// the app bundle instrumentor, which also receives the version.
							boolean oldApkMode = agpVersion.isEither(AGPVersion.V3_1, AGPVersion.V3_2);
							// One action is added per variant output, so split outputs each get
							// their own manifest instrumentation.
							applicationVariant.getOutputs().configureEach(apkVariant -> {
								// filter out any characters that are not allowed for variant based resources
								String subVariantName = apkVariant.getDirName().replaceAll("[/$\\\\]", "");
								if (oldApkMode) {
									manifestProcessorTask.doLast(new ManifestInstrumentorApk(subVariantName,
											failsOnWarning));
								} else {
									manifestProcessorTask.doLast(new ManifestInstrumentorAppBundle(subVariantName,
											agpVersion,
											failsOnWarning));
								}
							});
						});
					}
				} else if (extension.isStrictMode() && extension.isPluginEnabled()) {

					// in strict mode, a variant without a matching configuration fails the manifest processing
					TaskProvider<Task> manifestTaskProvider = project.getTasks()
							.named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
					manifestTaskProvider.configure(manifestProcessorTask -> {
						TaskInputs input = manifestProcessorTask.getInputs();
						// The variant name becomes an input, so the task's up-to-date state
						// includes the strict mode failure.
						input.property("strictModeError", applicationVariant.getName());
						manifestProcessorTask.doLast(new StrictErrorAction(applicationVariant.getName()));
					});
				}
			});
		});

		// add our task to be able to debug variant specific configurations
		project.getTasks().register("printVariantAffiliation", PrintVariantAffiliationTask.class, printVariantAffiliationTask -> {
			printVariantAffiliationTask.setGroup("transformation");
			printVariantAffiliationTask.setDescription(
					"Prints which Dynatrace variant configuration is used for each variant");
		});

		// we add the instrumentation libraries as dependency here
		Configuration config = project.getConfigurations().getByName("implementation");
		// withDependencies adds the agent library lazily, when the implementation configuration's
		// dependencies are resolved.
		config.withDependencies(dependencies -> {
			dependencies.add(project.getDependencies()
					.create("com.dynatrace.agent:agent-android:" + Version.getVersion() + "@aar"));
		});

	}
}
