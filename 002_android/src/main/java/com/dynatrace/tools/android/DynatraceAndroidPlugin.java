/*
 * Registers a project extension for agent configuration. For each APK output of each Android
 * application variant, it wires up an auto-instrument task that runs after packaging. The Android
 * Gradle plugin version is inferred by probing the build classpath for classes and methods. That
 * result decides which file the task reads. It also decides how the instrumented APK is put back
 * in place: through the zipalign task's input for one old version, or through a copy task
 * otherwise. Per-flavor settings from the extension are bound to each task through convention
 * mappings.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.tasks.PackageApplication;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.Copy;
import org.gradle.internal.reflect.Instantiator;
import org.jetbrains.annotations.NotNull;

public class DynatraceAndroidPlugin implements Plugin<Project> {

    /**
     * Supplied by Gradle through constructor injection and used only to build the extension
     * object.
     */
    private final Instantiator instantiator;

    @Inject
    public DynatraceAndroidPlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    @Override
    public void apply(@NotNull final Project project) {
        // The config is built with the project as its constructor argument. It must be registered
        // before the task wiring below, because that wiring looks it up by type.
        final DynatraceConfig dynatraceConfig = instantiator.newInstance(
            DynatraceConfig.class,
            project
        );

        project.getExtensions().add("dynatrace", dynatraceConfig);

        createAutoInstrumentTasks(project);
    }

    /**
     * This method adds the instrumentation tasks to the project. The instrumentation
     * tasks need to happen after the package task of the products.
     *
     * @param project configuration
     */
    private void createAutoInstrumentTasks(final Project project) {
        // A single task per project. The preBuild of every variant depends on it, and its only
        // action logs the apkit directory at info level.
        final DefaultTask prepareApkit = project.getTasks().create(
            "prepareApkit",
            DefaultTask.class
        );
        prepareApkit.doLast(task -> task.getLogger()
            .info(
                "prepare {}",
                project.getExtensions()
                    .getByType(
                        DynatraceConfig.class
                    )
                    .apkitDir()));

        // getByType fails unless an Android application plugin has already added this extension,
        // so that plugin must be applied first.
        final AppExtension appExtension = project
            .getExtensions()
            .getByType(AppExtension.class);

        // all() runs the action for variants already present and for any added later, so variants
        // created after this point still get their tasks.
        appExtension.getApplicationVariants().all(new Action<ApplicationVariant>() {
            @Override
            public void execute(@NotNull final ApplicationVariant applicationVariant) {
                applicationVariant.getPreBuild().dependsOn(prepareApkit);

                // Only the first character is upper-cased, e.g. "freeDebug" becomes "FreeDebug".
                // This matches the variant-level package task name used further down.
                final String capitalizedVariantName =
                    applicationVariant.getName()
                        .substring(0, 1)
                        .toUpperCase()
                        + applicationVariant.getName().substring(1);

                Iterable<BaseVariantOutput> outputs;
                try {
                    // Outputs are read reflectively, so the call binds to whatever getOutputs the
                    // loaded Android plugin provides. Any failure stops configuration with a
                    // GradleException.
                    final Method methodOutputs = ApplicationVariant.class.getMethod("getOutputs");
                    methodOutputs.setAccessible(true);
                    outputs = (Iterable<BaseVariantOutput>) methodOutputs.invoke(
                        applicationVariant
                    );
                } catch (final Exception e) {
                    throw new GradleException("Failed to read: variant outputs", e);
                }

                for (final BaseVariantOutput baseVariantOutput : outputs) {
                    // Every output must be an APK output; any other kind fails this cast.
                    final ApkVariantOutput apkVariantOutput = (ApkVariantOutput) baseVariantOutput;
                    // Task-name suffix built from the output name, so that each output of a
                    // variant with splits gets tasks of its own: "free-hdpi-debug" gives
                    // "FreeHdpiDebug", and the single output "free-debug" gives "FreeDebug".
                    final String capitalizedOutputName =
                        Arrays.stream(apkVariantOutput.getName().split("-"))
                            .map(part -> part.substring(0, 1).toUpperCase() + part.substring(1))
                            .collect(Collectors.joining());
                    // Probed again for each output. The zipalign check is the only step that
                    // depends on the output itself; the other checks depend only on the classpath.
                    final AndroidPluginVersion androidPluginVersion =
                        determineAndroidPluginVersion(apkVariantOutput);
                    final PackageApplication packageTask;
                    try {
                        // Resolved reflectively. The returned task supplies the signing config,
                        // and below 3.0 it also supplies the APK file.
                        final Method methodPackage =
                            ApkVariantOutput.class.getDeclaredMethod("getPackageApplication");
                        packageTask = (PackageApplication) methodPackage.invoke(apkVariantOutput);
                    } catch (Exception e) {
                        throw new GradleException("Failed to get PackageApplication task", e);
                    }

                    final DynatraceConfig config = project.getExtensions()
                        .getByType(DynatraceConfig.class);
                    // Checked at configuration time, so a flavor that still sets this property
                    // fails the build before any task runs.
                    if (config.findProductFlavor(applicationVariant.getFlavorName())
                        .getAgentProperties()
                        .get("DTXBKSFileName")
                        != null) {
                        throw new GradleException("As of Dynatrace Gradle plugin version 7.2 the auto-instrumentation property \"DTXBKSFileName\" is no longer supported.\n"
                                                  +
                                                  "Instead use the ConfigurationBuilder API in a manual agent startup and pass a keystore file. For more information see the documentation:\n"
                                                  +
                                                  "https://docs.example/support/help/deploy-agent/oneagent/android/customization/oneagent-sdk-for-android/#388start-oneagent");
                    }

                    // Named after the output rather than the variant so that split outputs do not
                    // collide. The configure action runs once, while the task is being created.
                    final AutoInstrumentTask instrumentTask = project.getTasks().create(
                        "autoInstrument" + capitalizedOutputName,
                        AutoInstrumentTask.class,
                        new Action<AutoInstrumentTask>() {
                            @Override
                            public void execute(
                                @NotNull final AutoInstrumentTask autoInstrumentTask) {

                                autoInstrumentTask.setSigningConfig(
                                    packageTask.getSigningConfig()
                                );
                                autoInstrumentTask.setAndroidPluginVersion(
                                    androidPluginVersion
                                );
                                autoInstrumentTask.setPackageTask(packageTask);

                                // Evaluated when outputFile is read. It yields a file in the
                                // task's temporary dir with the same name as the APK, so copying
                                // it back later replaces the original by name. From 3.0 the name
                                // comes from the variant output; for older versions it comes from
                                // the package task.
                                autoInstrumentTask.conventionMapping(
                                    "outputFile",
                                    () -> new File(
                                        autoInstrumentTask.getTemporaryDir(),
                                        (
                                            androidPluginVersion.isNewerOrEqualTo(
                                                AndroidPluginVersion.VERSION_3_0
                                            )
                                                ? apkVariantOutput.getOutputFile()
                                                : packageTask.getOutputFile()
                                        ).getName()
                                    )
                                );

                                // Chooses the source APK the same way as outputFile, so both
                                // resolve against the same file.
                                autoInstrumentTask.conventionMapping(
                                    "apkFile",
                                    () -> androidPluginVersion.isNewerOrEqualTo(
                                        AndroidPluginVersion.VERSION_3_0
                                    )
                                        ? apkVariantOutput.getOutputFile()
                                        : packageTask.getOutputFile());

                                autoInstrumentTask.conventionMapping(
                                    "apkitDir",
                                    config::apkitDir
                                );
                                // With expr::method the flavor lookup runs now, during task
                                // configuration. Only the getter call is deferred until the
                                // property is read, so the mappings below share that binding.
                                autoInstrumentTask.conventionMapping(
                                    "applicationId",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getApplicationId
                                );
                                autoInstrumentTask.conventionMapping(
                                    "beaconURL",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getBeaconURL
                                );
                                autoInstrumentTask.conventionMapping(
                                    "environmentId",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getEnvironmentId
                                );
                                autoInstrumentTask.conventionMapping(
                                    "cluster",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getCluster
                                );
                                autoInstrumentTask.conventionMapping(
                                    "startupPath",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getStartupPath
                                );
                                autoInstrumentTask.conventionMapping(
                                    "agentProperties",
                                    config.findProductFlavor(applicationVariant.getFlavorName())
                                        ::
                                        getAgentProperties
                                );
                            }
                        }
                    );
                    // Depends on the variant-level package task by name, e.g. "packageFreeDebug".
                    // This is in addition to the package task finalizing this one below.
                    instrumentTask.dependsOn(
                        "package" + capitalizedVariantName
                    );

                    // Only version 1.5 uses a separate ZipAlign task
                    if (androidPluginVersion == AndroidPluginVersion.VERSION_1_5) {
                        // We need to change the input file for the zip align task to the instrumented apk.
                        try {

                            // The aligned APK has to be built from the instrumented file, so the
                            // zipalign task's input is redirected to the instrument task's output.
                            // Any reflection failure stops the build.
                            final Method methodZipAlign =
                                ApkVariantOutput.class.getDeclaredMethod("getZipAlign");
                            methodZipAlign.setAccessible(true);
                            final Object zipAlign = methodZipAlign.invoke(apkVariantOutput);

                            final Method methodInputFile =
                                zipAlign.getClass().getDeclaredMethod("setInputFile", File.class);
                            methodInputFile.setAccessible(true);
                            methodInputFile.invoke(zipAlign, instrumentTask.getOutputFile());

                        } catch (final Exception e) {
                            throw new GradleException("Cannot set input file for task ZipAlign", e);
                        }
                    } else {
                        // For every version other than 1.5, the instrumented file in the temp dir
                        // is copied into the original APK's directory. Because both files share a
                        // name, the packaged APK is replaced.
                        final Copy copyTask = project.getTasks().create(
                            "copyInstrumented" + capitalizedOutputName,
                            Copy.class
                        );
                        copyTask.dependsOn(instrumentTask);
                        copyTask.from(instrumentTask.getOutputFile());
                        copyTask.into(instrumentTask.getApkFile().getParentFile());

                        // finalizedBy makes the copy run whenever instrumentation runs, without
                        // anyone having to request the copy task.
                        instrumentTask.finalizedBy(copyTask);
                    }

                    // Run the instrument task after the package task has finished.
                    packageTask.finalizedBy(instrumentTask);

                }

            }
        });

    }

    /**
     * Probes from newest to oldest, so the order of checks matters. The 3.3, 3.2, 1.5 and 2.2
     * checks return when their marker is present, while the 3.1 and 3.0 checks return when their
     * marker is missing. For example, if writeZip is absent but the 3.2 marker class exists, the
     * result is 3.2.
     */
    private AndroidPluginVersion determineAndroidPluginVersion(final ApkVariantOutput apkVariantOutput) {
        try {
            final Class apkCreatorClass = Class.forName(
                "com.android.tools.build.apkzlib.zfile.ApkCreator"
            );
            // Only the presence of this exact signature matters. Any exception, whether for a
            // missing class or a missing method, falls through to the next check.
            apkCreatorClass.getDeclaredMethod(
                "writeZip",
                File.class,
                Function.class,
                Predicate.class
            );
            return AndroidPluginVersion.VERSION_3_3;
        } catch (final Exception e) {
            // version 3.2 or lower
        }

        try {
            Class.forName("com.android.tools.build.apkzlib.zfile.NativeLibrariesPackagingMode");
            return AndroidPluginVersion.VERSION_3_2;
        } catch (final ClassNotFoundException e) {// version 3.1 or lower
        }

        try {
            // A missing class means 3.1; if it is present, probing continues toward older
            // versions.
            Class.forName("com.android.build.gradle.internal.tasks.BaseTask");
        } catch (final ClassNotFoundException e) {
            return AndroidPluginVersion.VERSION_3_1;
        }

        try {
            // Same pattern as above: without the ZipAlign task class, the plugin is taken to be
            // 3.0.
            Class.forName("com.android.build.gradle.tasks.ZipAlign");
        } catch (final ClassNotFoundException e) {
            return AndroidPluginVersion.VERSION_3_0;
        }

        try {
            // A non-null zipalign task on this output means 1.5. A null one falls through to the
            // 2.x checks, while a reflection failure stops the build.
            final Method methodZipAlign = ApkVariantOutput.class.getDeclaredMethod("getZipAlign");
            methodZipAlign.setAccessible(true);
            final Object zipAlign = methodZipAlign.invoke(apkVariantOutput);
            if (zipAlign != null) {
                return AndroidPluginVersion.VERSION_1_5;
            }
        } catch (final Exception e) {
            throw new GradleException("Cannot access task ZipAlign", e);
        }

        try {
            Class.forName("com.android.builder.packaging.NativeLibrariesPackagingMode");
            return AndroidPluginVersion.VERSION_2_2;
        } catch (final ClassNotFoundException e) {// version 2.3 or lower
        }
        // Reached only when no earlier marker decided the version.
        return AndroidPluginVersion.VERSION_2_3;

    }
}
