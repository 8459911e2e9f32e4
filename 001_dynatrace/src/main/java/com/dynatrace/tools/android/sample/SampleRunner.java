/*
 * Drives the plugin against a sample app outside a real Gradle run. The constructor writes a
 * minimal SDK layout and evaluates the project; run then handles each requested task by kind.
 * Transform tasks go through transform, which compiles the sources, wraps classes and library jars
 * as Input objects and calls the transform directly. Manifest tasks get a copied manifest before
 * the plugin's added actions run. The project and the folders under targetDir are shared, so each
 * call sees the files earlier calls left behind.
 */
package com.dynatrace.tools.android.sample;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.Directory;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Starts the plugin on a sample app the way Gradle and the Android Gradle plugin load it. Gradle
 * runs in-process through ProjectBuilder, which evaluates the app's own build.gradle but executes
 * no task graph, so this plays only the rest: it compiles the app's sources as AGP's javac task
 * would, hands the transform its TransformInvocation, writes the merged manifest that AGP's merger
 * would write, and runs each named task's own actions.
 * <p>
 * Usage: {@code SampleRunner <task>...}, with the system properties sample.dir (default
 * examples/sample-app) and build.dir (default target, where the build put sdk/ and sample-libs/).
 */
public class SampleRunner {

    private final File targetDir;
    private final File projectDir;
    private final Project project;

    public SampleRunner(File projectDir, File targetDir) {
        this.projectDir = projectDir.getAbsoluteFile();
        this.targetDir = targetDir.getAbsoluteFile();
        // Must come last, because createProject reads both directory fields.
        this.project = createProject();
    }

    /**
     * Runs the named tasks in argument order on one runner, so a later task sees what earlier ones
     * wrote. Any exception ends the process with status 1.
     */
    public static void main(String[] args) throws Exception {
        try {
            SampleRunner runner = new SampleRunner(new File(System.getProperty("sample.dir", "examples/sample-app")),
                    new File(System.getProperty("build.dir", "target")));
            for (String taskName : args) {
                runner.run(taskName);
            }
        } catch (Exception e) {
            System.err.println("BUILD FAILED");
            // Follows getCause until null, printing one line per throwable, so the root cause of a
            // wrapped failure comes last.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println(cause);
            }
            System.exit(1);
        }
        // System.exit(0) ends the JVM at once, whatever threads the build left running.
        System.exit(0);
    }

    public Project getProject() {
        return project;
    }

    /**
     * A minimal SDK holds the platform jar the build copied and the descriptions AGP reads.
     */
    private Project createProject() {
        // The SDK description files go below targetDir and are rewritten on every construction.
        // The platform jar itself has to be there already; it is not written here.
        File sdk = new File(targetDir, "sdk");
        write(new File(sdk, "platforms/android-28/source.properties"), "Pkg.Desc=Android SDK Platform 28\n"
                + "Pkg.UserSrc=false\nPlatform.Version=9\nPkg.Revision=6\nAndroidVersion.ApiLevel=28\n"
                + "Layoutlib.Api=15\nLayoutlib.Revision=1\nPlatform.MinToolsRev=22\n");
        write(new File(sdk, "platforms/android-28/build.prop"),
                "ro.build.version.sdk=28\nro.build.version.codename=REL\nro.build.version.release=9\n");
        write(new File(sdk, "build-tools/28.0.3/source.properties"),
                "Pkg.UserSrc=false\nPkg.Revision=28.0.3\nPkg.Desc=Android SDK Build-Tools 28.0.3\n");
        // Set before the project is built and evaluated below, so the SDK location is in place
        // when the build script runs. As a system property it stays set for the whole JVM.
        System.setProperty("android.home", sdk.getAbsolutePath());

        // ProjectBuilder gives an in-process project rooted at the sample directory, with its own
        // Gradle user home under targetDir.
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withGradleUserHomeDir(new File(targetDir, "gradle-home"))
                .build();
        // Build output goes to targetDir/sample-build/<sample dir name>. This is set before
        // evaluate, so the sample's own folder gets no build directory.
        project.setBuildDir(new File(targetDir, "sample-build/" + projectDir.getName()));
        // Offline mode keeps dependency resolution off the network.
        project.getGradle().getStartParameter().setOffline(true);
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * Runs a task's own actions. The transform gets its invocation instead, and the manifest task
     * only the actions this plugin added, after the merged manifest has been written.
     */
    public void run(String taskName) throws Exception {
        // An unknown task name throws here, and main reports that as a failed build.
        Task task = project.getTasks().getByName(taskName);
        System.out.println("> Task :" + taskName);
        // The order of checks matters: a transform is matched by type first, then a manifest task
        // by name (for example processDebugManifest). Any other task runs all of its actions.
        if (task instanceof TransformTask) {
            TransformTask transformTask = (TransformTask) task;
            // A full run: sources are compiled anew, there are no changed files, and every library
            // jar is marked ADDED.
            transform(transformTask, false, null, Status.ADDED, libraries());
            System.out.println("Transformed classes written to " + transformTask.getStreamOutputFolder());
        } else if (taskName.startsWith("process") && taskName.endsWith("Manifest")) {
            // Written first, so the actions run afterwards find files at the merger's output
            // paths.
            List<File> manifests = writeMergedManifests(task);
            runAddedActions(task);
            for (File manifest : manifests) {
                System.out.println(manifest + ":\n" + new String(Files.readAllBytes(manifest.toPath())));
            }
        } else {
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        }
    }

    private void runAddedActions(Task task) {
        // AGP's own merge is the task's first action; what follows was added by this plugin
        List<Action<? super Task>> actions = task.getActions();
        for (Action<? super Task> action : actions.subList(1, actions.size())) {
            action.execute(task);
        }
    }

    /**
     * Writes the app's manifest where AGP's merger puts the merged one, for the APK and the bundle.
     */
    @SuppressWarnings("unchecked")
    public List<File> writeMergedManifests(Task task) throws Exception {
        // Both output directories are read by reflection on the task's class. The APK getter
        // returns a Provider<Directory> and the bundle getter a File, hence the two different
        // casts. A task lacking either getter throws NoSuchMethodException.
        File apkDir = ((Provider<Directory>) task.getClass().getMethod("getManifestOutputDirectory").invoke(task))
                .get().getAsFile();
        File bundleDir = (File) task.getClass().getMethod("getBundleManifestOutputDirectory").invoke(task);
        List<File> manifests = new ArrayList<>();
        for (File dir : Arrays.asList(apkDir, bundleDir)) {
            File manifest = new File(dir, "AndroidManifest.xml");
            // The app's source manifest is copied unchanged, giving one file per output, APK first
            // and bundle second. copyFile creates missing parent folders.
            FileUtils.copyFile(new File(projectDir, "src/main/AndroidManifest.xml"), manifest);
            manifests.add(manifest);
        }
        return manifests;
    }

    /**
     * Compiles the app's sources into the output folder of the variant's javac task.
     */
    public File compile(String variantName) throws IOException {
        // The task name is derived from the variant, so freeDebug gives
        // compileFreeDebugJavaWithJavac. Only its destination folder is used; the javac task
        // itself never runs.
        JavaCompile javac = (JavaCompile) project.getTasks()
                .getByName("compile" + Utils.capitalize(variantName) + "JavaWithJavac");
        File classes = javac.getDestinationDir();
        // The folder is emptied first, so classes of deleted sources do not linger into the
        // transform.
        FileUtils.deleteDirectory(classes);
        classes.mkdirs();
        compile(new File(projectDir, "src/main/java"), classes, targetDir);
        return classes;
    }

    /**
     * Compiles Java 8 byte code against the SDK's android.jar and the app's libraries in the build
     * folder. android.jar holds no JDK classes, so it goes on the class path beside the libraries.
     */
    public static void compile(File sourceDir, File classes, File targetDir) throws IOException {
        // Library jars come from sample-libs in sorted order, and android.jar is put in front of
        // them.
        List<File> classPath = new ArrayList<>(libraries(targetDir));
        classPath.add(0, new File(targetDir, "sdk/platforms/android-28/android.jar"));
        // --release 8 compiles against the JDK's Java 8 API and emits Java 8 class files. -nowarn
        // limits the output to errors.
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "--release", "8", "-d", classes.getAbsolutePath(),
                "-classpath", classPath.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator))));
        // Every .java file under sourceDir, at any depth, becomes one compiler argument. The walk
        // stream is closed by try-with-resources.
        try (Stream<Path> sources = Files.walk(sourceDir.toPath())) {
            sources.filter(path -> path.toString().endsWith(".java")).forEach(path -> args.add(path.toString()));
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Null streams send compiler messages to the standard streams. Any nonzero exit status
        // counts as failure.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Compiling " + sourceDir + " failed");
        }
    }

    public List<File> libraries() {
        return libraries(targetDir);
    }

    /**
     * The app's libraries: the agent stand-in and OkHttp with its Okio.
     */
    public static List<File> libraries(File targetDir) {
        // listFiles returns null when sample-libs is missing, hence the empty list. Sorting keeps
        // the class path and the jar input order the same on every run.
        File[] jars = new File(targetDir, "sample-libs").listFiles();
        return jars == null ? Collections.emptyList() : Arrays.stream(jars).sorted().collect(Collectors.toList());
    }

    /**
     * Runs the transform with the invocation AGP hands it: the variant's classes, compiled anew for
     * a full run, as a directory input of the project, and the libraries as jar inputs with the given
     * status.
     */
    public void transform(TransformTask task, boolean incremental, Map<File, Status> changedFiles,
            Status jarStatus, List<File> libraries) throws Exception {
        // An incremental run reuses whatever javac output is already there. A full run recompiles,
        // which also wipes that folder first.
        File classes = incremental ? javacOutput(task.getVariantName()) : compile(task.getVariantName());
        // All classes form one directory input named classes with PROJECT scope and no status.
        // changedFiles, which may be null, becomes its changed-file map.
        List<DirectoryInput> dirs = Collections.singletonList(
                new Input("classes", classes, QualifiedContent.Scope.PROJECT, null, changedFiles));
        // Each jar becomes its own input, named after its file, with EXTERNAL_LIBRARIES scope and
        // the shared jarStatus. Jars carry no changed-file map.
        List<JarInput> jars = libraries.stream()
                .map(jar -> new Input(jar.getName(), jar, QualifiedContent.Scope.EXTERNAL_LIBRARIES, jarStatus, null))
                .collect(Collectors.toList());
        // Lays out outputs under the task's stream folder for the transform's output types and
        // scopes. The output provider and the final save share this one object.
        IntermediateFolderUtils folder = new IntermediateFolderUtils(task.getStreamOutputFolder(),
                task.getTransform().getOutputTypes(), task.getTransform().getScopes());
        TransformOutputProvider outputProvider = new TransformOutputProvider() {
            @Override
            public void deleteAll() throws IOException {
                // Wipes the whole root folder and then reloads the folder object, in that order,
                // before the transform writes again.
                FileUtils.deleteDirectory(folder.getRootFolder());
                folder.reload();
            }

            @Override
            public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                    Set<? super QualifiedContent.Scope> scopes, Format format) {
                // Locations come from the shared folder object, so the save at the end records
                // them.
                return folder.getContentLocation(name, types, scopes, format);
            }
        };
        // One TransformInput carries both lists. Referenced inputs stay empty, so the transform
        // sees only what it may change.
        TransformInput input = new TransformInput() {
            @Override
            public Collection<JarInput> getJarInputs() {
                return jars;
            }

            @Override
            public Collection<DirectoryInput> getDirectoryInputs() {
                return dirs;
            }
        };
        task.getTransform().transform(new TransformInvocationBuilder(task)
                .addInputs(Collections.singletonList(input))
                .addReferencedInputs(Collections.emptyList())
                .addOutputProvider(outputProvider)
                .setIncrementalMode(incremental)
                .build());
        // the outputs are listed in the output folder, where the next run finds them again
        folder.save();
    }

    /**
     * Same task lookup as compile(String), but without recompiling or clearing the folder.
     */
    private File javacOutput(String variantName) {
        return ((JavaCompile) project.getTasks().getByName("compile" + Utils.capitalize(variantName) + "JavaWithJavac"))
                .getDestinationDir();
    }

    private static void write(File file, String text) {
        try {
            // Parent folders are created first. An IOException becomes an unchecked
            // IllegalStateException because createProject runs inside a constructor that declares
            // no checked exceptions.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A directory or jar input with the content types and scopes AGP gives class inputs.
     */
    private static class Input implements DirectoryInput, JarInput {
        private final String name;
        private final File file;
        private final QualifiedContent.Scope scope;
        /**
         * Set only for jar inputs; it is null for the directory input.
         */
        private final Status status;
        private final Map<File, Status> changedFiles;

        /**
         * Implements both DirectoryInput and JarInput, so one class serves either list; the list
         * that holds it decides its role.
         */
        Input(String name, File file, QualifiedContent.Scope scope, Status status, Map<File, Status> changedFiles) {
            this.name = name;
            this.file = file;
            this.scope = scope;
            this.status = status;
            // A null map becomes an empty one, so getChangedFiles never returns null.
            this.changedFiles = changedFiles == null ? Collections.emptyMap() : changedFiles;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<ContentType> getContentTypes() {
            // Every input is declared as classes only, with the single scope it was built with.
            return Collections.singleton(DefaultContentType.CLASSES);
        }

        @Override
        public Set<? super Scope> getScopes() {
            return Collections.singleton(scope);
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return changedFiles;
        }
    }
}
