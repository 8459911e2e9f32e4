/*
 * Drives the sample app's transform task directly through SampleRunner.transform, in full or
 * incremental runs, and inspects the class files it writes. Helpers find a variant's TransformTask
 * by name, the compiled input class under the javac intermediates, and the matching output
 * anywhere under the stream output folder. callsAgent tells instrumented output from untouched
 * output by a byte search. Every run stores the instrumentation libraries first. Because the
 * runner from sample() is shared, outputs and transform state persist across tests that use it.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.dynatrace.tools.android.sample.SampleRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import static com.dynatrace.tools.android.DynatracePluginTest.sample;
import static com.dynatrace.tools.android.DynatracePluginTest.sampleWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The transform of the sample app's classes, handed its invocation as AGP hands it.
 */
public class DynatraceTransformerTest {

    /**
     * Internal slash-separated names, matched against the ends of output paths, so the package
     * keeps two classes with the same simple name apart.
     */
    private static final String MAIN_ACTIVITY = "com/example/sample/MainActivity.class";
    private static final String LOCATION_TRACKER = "com/example/sample/LocationTracker.class";

    static TransformTask transformTask(SampleRunner runner, String variant) {
        // Builds the task name from the variant, e.g. "freeDebug" gives
        // transformClassesWithDynatraceTransformerForFreeDebug. An empty variant throws at
        // charAt(0).
        return (TransformTask) runner.getProject().getTasks().getByName("transformClassesWithDynatraceTransformerFor"
                + Character.toUpperCase(variant.charAt(0)) + variant.substring(1));
    }

    private static void transform(SampleRunner runner, TransformTask task, boolean incremental,
            Map<File, Status> changed, List<File> libraries) throws Exception {
        runner.run("storeInstrumentationLibraries");
        // Full runs pass status ADDED with changed null. Incremental runs pass NOTCHANGED
        // alongside the map of changed files.
        runner.transform(task, incremental, changed, incremental ? Status.NOTCHANGED : Status.ADDED, libraries);
    }

    private static File output(TransformTask task, String classFile) throws IOException {
        // Searches the whole output folder, because the transform chooses its own subfolders. The
        // walk stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(task.getStreamOutputFolder().toPath())) {
            // When no file matches, the result is a path that does not exist, so exists() is false
            // and reading it throws.
            return files.filter(path -> path.toString().endsWith(classFile)).map(Path::toFile).findFirst()
                    .orElse(new File(task.getStreamOutputFolder(), "missing/" + classFile));
        }
    }

    private static File input(TransformTask task, String classFile) {
        // For example, freeDebug gives
        // build/intermediates/javac/freeDebug/compileFreeDebugJavaWithJavac/classes/ followed by
        // the class file.
        return new File(task.getProject().getBuildDir(),
                "intermediates/javac/" + task.getVariantName() + "/compile"
                        + Character.toUpperCase(task.getVariantName().charAt(0)) + task.getVariantName().substring(1)
                        + "JavaWithJavac/classes/" + classFile);
    }

    private static boolean callsAgent(File classFile) throws IOException {
        // ISO-8859-1 maps every byte to one char, so contains works as a raw byte search for the
        // callback class name in the constant pool.
        return new String(Files.readAllBytes(classFile.toPath()), "ISO-8859-1")
                .contains("com/dynatrace/android/callback/Callback");
    }

    @Test
    public void enabledConfigurationInstrumentsAndDisabledOnePassesClassesThrough() throws Exception {
        SampleRunner runner = sample();
        TransformTask free = transformTask(runner, "freeDebug");
        transform(runner, free, false, null, runner.libraries());
        // The free configuration is enabled, so its MainActivity output references the callback
        // class.
        assertTrue(callsAgent(output(free, MAIN_ACTIVITY)));

        TransformTask paid = transformTask(runner, "paidDebug");
        transform(runner, paid, false, null, runner.libraries());
        // The paid variant's output must equal its javac input byte for byte, so its classes are
        // copied through unchanged.
        assertArrayEquals(Files.readAllBytes(input(paid, MAIN_ACTIVITY).toPath()),
                Files.readAllBytes(output(paid, MAIN_ACTIVITY).toPath()));
    }

    @Test
    public void disabledPluginPassesClassesThroughEvenInStrictMode() throws Exception {
        // With pluginEnabled false, strict mode raises no error even though no configuration
        // matches, and classes pass through byte for byte.
        SampleRunner runner = sampleWith("dynatrace { pluginEnabled false\n strictMode true }");
        TransformTask free = transformTask(runner, "freeDebug");
        transform(runner, free, false, null, runner.libraries());
        assertArrayEquals(Files.readAllBytes(input(free, MAIN_ACTIVITY).toPath()),
                Files.readAllBytes(output(free, MAIN_ACTIVITY).toPath()));
    }

    @Test
    public void classPathWithoutTheAgentOrWithTheInstrumentationLibrariesIsRefused() throws Exception {
        SampleRunner runner = sample();
        TransformTask free = transformTask(runner, "freeDebug");
        // Drops every jar whose name starts with "agent" from the class path.
        List<File> withoutAgent = runner.libraries().stream()
                .filter(jar -> !jar.getName().startsWith("agent")).collect(Collectors.toList());
        Exception e = assertThrows(TransformException.class, () -> transform(runner, free, false, null, withoutAgent));
        assertEquals("OneAgent SDK missing", e.getMessage());

        List<File> instrumented = new ArrayList<>(runner.libraries());
        // The class path now holds an instrumentation library, and the transform must refuse it.
        instrumented.add(new File("target/classes/InstrumentorAPI.jar"));
        e = assertThrows(TransformException.class, () -> transform(runner, free, false, null, instrumented));
        assertEquals("This build was already auto-instrumented", e.getMessage());
    }

    @Test
    public void incrementalRunsFollowChangedAndRemovedClassesAndFallBackToAFullRun() throws Exception {
        SampleRunner runner = sample();
        TransformTask free = transformTask(runner, "freeDebug");
        transform(runner, free, false, null, runner.libraries());
        File mainActivity = output(free, MAIN_ACTIVITY);
        File locationTracker = output(free, LOCATION_TRACKER);

        // added along: a class of the same simple name in another package
        File otherTracker = input(free, "com/example/other/LocationTracker.class");
        // Flags 0 means ASM computes neither frames nor maxs, which is fine for a class with no
        // methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/other/LocationTracker", null, "java/lang/Object", null);
        otherTracker.getParentFile().mkdirs();
        Files.write(otherTracker.toPath(), writer.toByteArray());
        // Empties the existing MainActivity output, so the next assertion proves it was written
        // again.
        Files.write(mainActivity.toPath(), new byte[0]);
        transform(runner, free, true, Map.of(input(free, MAIN_ACTIVITY), Status.CHANGED, otherTracker, Status.ADDED),
                runner.libraries());
        assertTrue(callsAgent(mainActivity));

        transform(runner, free, true, Collections.singletonMap(input(free, LOCATION_TRACKER), Status.REMOVED),
                runner.libraries());
        // A REMOVED input deletes its output file.
        assertFalse(locationTracker.exists());

        // the other class keeps its state, so its change runs incrementally
        transform(runner, free, true, Collections.singletonMap(otherTracker, Status.CHANGED),
                runner.libraries());
        // The incremental run touched only the other class, so the removed LocationTracker is not
        // recreated.
        assertFalse(output(free, LOCATION_TRACKER).exists());

        // without the state of the run before, the transform falls back to a full run
        Files.delete(new File(free.getTemporaryDir(), "transform.ser").toPath());
        transform(runner, free, true, Collections.singletonMap(input(free, MAIN_ACTIVITY), Status.CHANGED),
                runner.libraries());
        // The full run recreates LocationTracker from its input, which javac left in place.
        assertTrue(output(free, LOCATION_TRACKER).exists());
    }
}
