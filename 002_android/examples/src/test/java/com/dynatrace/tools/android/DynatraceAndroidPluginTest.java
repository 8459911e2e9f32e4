/*
 * Tests what the plugin does to an evaluated project: the tasks it adds to each variant and their
 * order, the extension values those tasks receive, the detected Android plugin version, the
 * prepareApkit log, split outputs and a refused agent property. One sample project is evaluated
 * once for the whole class and shared by the tests. Tests that need a changed build script build
 * their own project in a temporary folder through sampleWith.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.tools.android.sample.SampleRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The plugin applied by the sample's build.gradle, with AGP 3.2.1 in Gradle 5.6.
 */
public class DynatraceAndroidPluginTest {

    /**
     * Evaluated once before all tests and shared by them, so no test may change it.
     */
    private static Project project;

    @BeforeClass
    public static void evaluateSample() {
        project = SampleRunner.createProject(new File("sample-app"), new File("target"));
        ((ProjectInternal) project).evaluate();
    }

    @Test
    public void applyRegistersTheExtensionAndChainsTheTasksAfterPackaging() {
        TaskContainer tasks = project.getTasks();
        Task prepareApkit = tasks.getByName("prepareApkit");
        Task packageTask = tasks.getByName("packageFreeDebug");
        AutoInstrumentTask autoInstrument = (AutoInstrumentTask) tasks.getByName("autoInstrumentFreeDebug");
        Task copy = tasks.getByName("copyInstrumentedFreeDebug");

        // The chain checked is: prepareApkit before the variant's pre-build, packaging finalized
        // by the instrument task, which depends on packaging and is finalized by the copy, which
        // in turn depends on it.
        assertTrue(tasks.getByName("preFreeDebugBuild").getDependsOn().contains(prepareApkit));
        assertTrue(packageTask.getFinalizedBy().getDependencies(packageTask).contains(autoInstrument));
        // This dependency is held as the task's name, not the task object, so the check looks for
        // the string.
        assertTrue(autoInstrument.getDependsOn().contains("packageFreeDebug"));
        assertTrue(autoInstrument.getFinalizedBy().getDependencies(autoInstrument).contains(copy));
        assertTrue(copy.getDependsOn().contains(autoInstrument));

        // the flavor's settings, or the default configuration's for a flavor without its own
        AutoInstrumentTask paid = (AutoInstrumentTask) tasks.getByName("autoInstrumentPaidRelease");
        assertEquals("sample-environment", paid.getEnvironmentId());
        assertEquals("https://beacon.example.com/mbeacon", autoInstrument.getBeaconURL());
        // The extension's relative apkitDir comes out resolved against the project folder.
        assertEquals(project.file("../../../003_unnamed/target/apkit"), autoInstrument.getApkitDir());
        assertEquals(packageTask, autoInstrument.getPackageTask());
    }

    @Test
    public void theVersionProbeKnowsAgp32() {
        assertEquals(AndroidPluginVersion.VERSION_3_2,
                ((AutoInstrumentTask) project.getTasks().getByName("autoInstrumentFreeDebug")).getAndroidPluginVersion());
    }

    @Test
    public void prepareApkitLogsTheApkitFolder() throws Exception {
        // Gradle's logger context is global; its level and listener are saved so the finally block
        // can put them back for the other tests, even if the task fails.
        OutputEventListenerBackedLoggerContext context = (OutputEventListenerBackedLoggerContext) LoggerFactory
                .getILoggerFactory();
        LogLevel level = context.getLevel();
        OutputEventListener listener = context.getOutputEventListener();
        List<String> messages = new ArrayList<>();
        // At INFO, info-level events reach the listener as well.
        context.setLevel(LogLevel.INFO);
        // Keeps the text of log events only; other output events are ignored.
        context.setOutputEventListener(event -> {
            if (event instanceof LogEvent) {
                messages.add(((LogEvent) event).getMessage());
            }
        });
        try {
            SampleRunner.run(project.getTasks().getByName("prepareApkit"));
        } finally {
            context.setLevel(level);
            context.setOutputEventListener(listener);
        }
        assertTrue(messages.contains("prepare " + project.file("../../../003_unnamed/target/apkit")));
    }

    @Test
    public void eachOutputOfAVariantWithSplitsGetsTasksOfItsOwn() throws IOException {
        // Density splits on hdpi, put before flavorDimensions, give each variant an hdpi and a
        // universal output, each with its own instrument and copy task whose names carry the
        // split.
        Project splits = sampleWith("    flavorDimensions",
                "    splits { density { enable true; reset(); include 'hdpi' } }\n    flavorDimensions");
        ((ProjectInternal) splits).evaluate();
        AutoInstrumentTask hdpi = (AutoInstrumentTask) splits.getTasks().getByName("autoInstrumentFreeHdpiDebug");
        assertTrue(hdpi.getApkFile().getName().endsWith("-free-hdpi-debug.apk"));
        assertTrue(splits.getTasks().getByName("copyInstrumentedFreeUniversalDebug").getDependsOn()
                .contains(splits.getTasks().getByName("autoInstrumentFreeUniversalDebug")));
    }

    @Test
    public void anAgentPropertyDTXBKSFileNameStopsTheBuild() throws IOException {
        // Swapping the log level entry for DTXBKSFileName makes evaluation itself fail.
        Project bks = sampleWith("DTXLogLevel: 'debug'", "DTXBKSFileName: 'keystore.bks'");
        try {
            ((ProjectInternal) bks).evaluate();
            fail();
        } catch (RuntimeException e) {
            // The plugin's message is on the cause of the exception that evaluation throws.
            assertTrue(e.getCause().getMessage().contains("property \"DTXBKSFileName\" is no longer supported"));
        }
    }

    /**
     * The sample app with one text of its build.gradle replaced, in a folder of its own.
     */
    private static Project sampleWith(String text, String replacement) throws IOException {
        // Only build.gradle is written, which is enough since these tests only evaluate the
        // project.
        File dir = Files.createTempDirectory("sample").toFile();
        Files.writeString(new File(dir, "build.gradle").toPath(),
                Files.readString(new File("sample-app/build.gradle").toPath()).replace(text, replacement));
        return SampleRunner.createProject(dir, new File("target"));
    }
}
