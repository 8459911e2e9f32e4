/*
 * Plays Gradle's own part for the sample app: main creates the project, evaluates it and runs the
 * named tasks in order. run executes a task's actions directly and, for an autoInstrument task,
 * first runs signing validation and builds the APK that task reads. packApk compiles with the JDK
 * compiler, dexes with D8 and packs with aapt. createProject sets the JVM-wide android.home
 * property that packApk later reads, so it must run first in the same JVM.
 */
package com.dynatrace.tools.android.sample;

import com.android.build.gradle.AppExtension;
import com.android.builder.model.ProductFlavor;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;
import com.android.utils.StringHelper;
import com.dynatrace.tools.android.AutoInstrumentTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Starts the plugin on the sample app the way Gradle and the Android Gradle plugin load it. Gradle
 * runs in-process through ProjectBuilder, which evaluates the app's own build.gradle but executes
 * no task graph, so this plays only the rest: before autoInstrument&lt;Variant&gt; it does what the
 * variant's package task would have done (the debug keystore, and the APK packed from the app's
 * classes, dexed by D8, and its manifest, packed by aapt), and it runs each named task's own
 * actions.
 * <p>
 * Usage: {@code SampleRunner <task>...}, with the system properties sample.dir (default
 * sample-app) and build.dir (default target, where the build put sdk/).
 */
public class SampleRunner {

    /**
     * Exits when done, as Gradle leaves threads running.
     */
    public static void main(String[] taskNames) {
        try {
            // Both directories default to paths relative to the working directory.
            Project project = createProject(new File(System.getProperty("sample.dir", "sample-app")),
                    new File(System.getProperty("build.dir", "target")));
            ((ProjectInternal) project).evaluate();
            for (String taskName : taskNames) {
                // getByName throws for an unknown task name, which ends the run with exit code 1.
                run(project.getTasks().getByName(taskName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Creates the app's project on the minimal SDK in the build folder; the caller evaluates it,
     * which runs its build.gradle.
     */
    public static Project createProject(File projectDir, File targetDir) {
        // A JVM-wide property, read back by packApk to find android.jar.
        System.setProperty("android.home", new File(targetDir, "sdk").getAbsolutePath());
        // where AGP keeps the debug keystore
        System.setProperty("ANDROID_SDK_HOME", new File(targetDir, "android-home").getAbsolutePath());
        Project project = ProjectBuilder.builder()
                .withName(projectDir.getAbsoluteFile().getName())
                .withProjectDir(projectDir.getAbsoluteFile())
                .withGradleUserHomeDir(new File(targetDir, "gradle-home").getAbsoluteFile())
                .build();
        // Build outputs go under targetDir instead of the sample's own directory, so the sample's
        // source tree is not written to.
        project.setBuildDir(new File(targetDir, "sample-build").getAbsoluteFile());
        // Offline, so dependencies resolve only from what is already available locally.
        project.getGradle().getStartParameter().setOffline(true);
        return project;
    }

    public static void run(Task task) throws Exception {
        System.out.println("> Task :" + task.getName());
        if (task instanceof AutoInstrumentTask) {
            // a variant with a signing config has its keystore checked, or made, first
            String variantName = ((AutoInstrumentTask) task).getPackageTask().getVariantName();
            // For example, freeDebug gives validateSigningFreeDebug. A variant without that task
            // skips signing.
            Task validateSigning = task.getProject().getTasks()
                    .findByName("validateSigning" + StringHelper.capitalize(variantName));
            if (validateSigning != null) {
                run(validateSigning);
            }
            // The APK is packed before the task's actions run, so it exists when they read it.
            packApk(task.getProject(), ((AutoInstrumentTask) task).getApkFile(), variantName);
        }
        // Runs only the actions, in order, with no dependencies and no up-to-date checks.
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
        if (task instanceof AutoInstrumentTask) {
            System.out.println("Instrumented APK written to " + ((AutoInstrumentTask) task).getOutputFile());
        }
    }

    /**
     * Compiles the app's sources against the SDK's android.jar, dexes them and packs them with the
     * app's manifest into the variant's APK.
     */
    public static void packApk(Project project, File apk, String variantName) throws Exception {
        // Always compiles and links against the android-28 platform in the SDK from android.home.
        File androidJar = new File(System.getProperty("android.home"), "platforms/android-28/android.jar");
        // the SDK versions of the variant's merged flavor; AGP takes 1 for a minSdkVersion not set,
        // and Android the minSdkVersion for a targetSdkVersion not set
        ProductFlavor flavor = project.getExtensions().getByType(AppExtension.class).getApplicationVariants().stream()
                .filter(variant -> variant.getName().equalsIgnoreCase(variantName)).findFirst().get().getMergedFlavor();
        int minSdk = flavor.getMinSdkVersion() == null ? 1 : flavor.getMinSdkVersion().getApiLevel();
        // For example, minSdkVersion 21 with no targetSdkVersion gives minSdk 21 and targetSdk
        // "21"; with neither set, both become 1.
        String targetSdk = flavor.getTargetSdkVersion() == null ? "" + minSdk : flavor.getTargetSdkVersion().getApiString();
        File work = new File(project.getBuildDir(), "sample-apk");
        // Clears any earlier work directory so classes from a previous run are not dexed again.
        project.delete(work);
        File classes = new File(work, "classes");
        File dex = new File(work, "dex");
        dex.mkdirs();
        // --release 8 compiles against the Java 8 API. The system compiler exists only on a JDK.
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "--release", "8",
                "-classpath", androidJar.getPath(), "-d", classes.getPath()));
        args.addAll(files(project.file("src/main/java"), ".java"));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Compiling the sample failed");
        }
        // DexIndexed output writes classes.dex into the dex directory, which aapt add picks up
        // below.
        D8.run(D8Command.builder()
                .addProgramFiles(files(classes, ".class").stream().map(Paths::get)
                        .collect(Collectors.toList()))
                .addLibraryFiles(androidJar.toPath())
                .setMinApiLevel(minSdk)
                .setOutput(dex.toPath(), OutputMode.DexIndexed)
                .build());
        apk.getParentFile().mkdirs();
        // with the SDK versions that AGP merges into the manifest
        exec(work, "aapt", "package", "-f", "-M", project.file("src/main/AndroidManifest.xml").getPath(),
                "--min-sdk-version", "" + minSdk, "--target-sdk-version", targetSdk,
                "-I", androidJar.getPath(), "-F", apk.getAbsolutePath());
        // Run from the dex directory, so the entry is added under the plain name classes.dex at
        // the APK's root.
        exec(dex, "aapt", "add", apk.getAbsolutePath(), "classes.dex");
    }

    private static List<String> files(File dir, String suffix) throws IOException {
        // Recursive walk returning path strings. The stream is closed because Files.walk holds
        // directory handles open.
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.map(Path::toString).filter(path -> path.endsWith(suffix)).collect(Collectors.toList());
        }
    }

    private static void exec(File dir, String... command) throws Exception {
        // inheritIO shows the tool's output on this console. The command must be found on the
        // PATH, and a nonzero exit code throws.
        if (new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }
}
