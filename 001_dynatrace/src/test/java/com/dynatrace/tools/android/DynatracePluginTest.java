/*
 * Tests the plugin end to end on the sample app, which a SampleRunner evaluates in-process under
 * ProjectBuilder. Most tests share one lazily built runner from sample(), so outputs left by one
 * test, such as the stored libraries, stay in place for the next. Tests that need other settings
 * call sampleWith, which builds a fresh copy whose build script ends in the given dynatrace block.
 * Failures are checked by exact or partial message, often on the innermost cause, because Gradle
 * wraps exceptions raised while a plugin is applied or a script is evaluated. captureOut swaps
 * System.out so a test can read what a task prints.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VerificationUtil;
import com.dynatrace.tools.android.sample.SampleRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.internal.reflect.DirectInstantiator;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The plugin applied with AGP to the sample app under ProjectBuilder, as its users apply it.
 */
public class DynatracePluginTest {

    /**
     * A relative path, so it resolves against the JVM's working directory; the tests must start in
     * the directory that holds examples/sample-app.
     */
    static final File SAMPLE = new File("examples/sample-app");
    /**
     * One runner for the whole test run, shared with DynatraceTransformerTest through sample(), so
     * its project, task outputs and transform state carry over between tests.
     */
    private static SampleRunner sample;

    /**
     * The sample app as it ships, shared by the tests.
     */
    static synchronized SampleRunner sample() {
        // Lazy creation under the class lock, so concurrent callers still get the same single
        // runner.
        if (sample == null) {
            sample = new SampleRunner(SAMPLE, new File("target"));
        }
        return sample;
    }

    /**
     * A copy of the sample app whose build script has another dynatrace block.
     */
    static SampleRunner sampleWith(String dynatraceBlock) throws IOException {
        // Each call gets a new temporary directory that is never deleted here. Only src is copied,
        // so the copy runs the same sources under its own build script.
        File dir = Files.createTempDirectory("sample").toFile();
        FileUtils.copyDirectory(new File(SAMPLE, "src"), new File(dir, "src"));
        // Keeps the script up to the first "dynatrace {" and replaces everything after it with the
        // given block, so the block must be complete and close its own braces. If the script has
        // no such text, indexOf returns -1 and substring throws.
        String script = new String(Files.readAllBytes(new File(SAMPLE, "build.gradle").toPath()));
        Files.write(new File(dir, "build.gradle").toPath(),
                (script.substring(0, script.indexOf("dynatrace {")) + dynatraceBlock).getBytes());
        // configureStopsOnAWrongSetting expects its exception from sampleWith itself, so building
        // the runner evaluates the rewritten script.
        return new SampleRunner(dir, new File("target"));
    }

    /**
     * Checks everything apply wires up: the extension, both tasks, a DynatraceTransformer
     * registered with AGP, its per-variant task (flavor free plus build type debug gives
     * FreeDebug), and agent-android added to implementation.
     */
    @Test
    public void applyRegistersExtensionTasksAndTransform() {
        Project project = sample().getProject();
        assertTrue(project.getExtensions().getByName("dynatrace") instanceof DynatraceExtension);
        assertNotNull(project.getTasks().findByName("storeInstrumentationLibraries"));
        assertNotNull(project.getTasks().findByName("printVariantAffiliation"));
        assertTrue(project.getExtensions().getByType(AppExtension.class).getTransforms().stream()
                .anyMatch(transform -> transform instanceof DynatraceTransformer));
        assertNotNull(project.getTasks().findByName("transformClassesWithDynatraceTransformerForFreeDebug"));
        assertTrue(project.getConfigurations().getByName("implementation").getIncoming().getDependencies().stream()
                .anyMatch(dependency -> "agent-android".equals(dependency.getName())));
    }

    @Test
    public void applyStopsWithoutTheAndroidApplicationPlugin() {
        // A bare project without the Android application plugin. Gradle wraps the plugin's own
        // exception, so only the root cause carries the message.
        Project project = ProjectBuilder.builder().build();
        Exception e = assertThrows(Exception.class,
                () -> project.getPluginManager().apply("com.dynatrace.instrumentation"));
        assertThat(rootMessage(e), containsString("can only be applied to Android application projects"));
    }

    @Test
    public void agpVersionsOutsideTheKnownOnesAreRefused() {
        // A full three-part "3.3.0" maps to V3_3. The unlisted "3.7.0" and the two-part "3.5" both
        // give VUNKNOWN, while "3.0.1" throws instead of returning a value.
        assertEquals(AGPVersion.V3_3, AGPVersion.determineAGPVersion("3.3.0"));
        assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("3.7.0"));
        assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("3.5"));
        assertThrows(RuntimeException.class, () -> AGPVersion.determineAGPVersion("3.0.1"));
    }

    @Test
    public void configureReadsTheBuildScript() {
        // "free" is a named configuration declared in the sample's build.gradle, so these values
        // come straight from that script.
        VariantConfiguration free = sample().getProject().getExtensions().getByType(DynatraceExtension.class)
                .getConfigurations().getByName("free");
        assertEquals("sample-application-id", free.getAutoStart().getApplicationId());
        assertTrue(free.isLocationMonitoring());
        assertEquals(Collections.singletonList(".example.com"), free.getHybridWebView().getDomains());
    }

    @Test
    public void configureStopsOnAWrongSetting() {
        // A timeout of 50 is under the floor of 100, so evaluating the script fails. The message
        // starts with the configuration's name.
        Exception e = assertThrows(Exception.class, () -> sampleWith(
                "dynatrace { configurations { free { autoStart { applicationId 'id'; beaconUrl 'https://h/b' }\n"
                        + "userActions { timeout 50 } } } }"));
        assertEquals("Invalid configuration 'free': For property 'timeout' values below 100 are not accepted",
                rootMessage(e));
    }

    @Test
    public void verificationRejectsContradictorySettings() {
        // Each case builds an in-memory configuration named 'c' and expects the exact text,
        // including the "Invalid configuration 'c': " prefix.
        assertVerificationFails("Invalid configuration 'c': You have to use either the property 'beaconUrl' or 'agentPath'",
                c -> c.autoStart(s -> {
                    s.applicationId("id");
                    s.beaconUrl("https://h/b");
                    s.agentPath("https://h");
                }));
        // Auto-start is switched off while an applicationId is still set.
        assertVerificationFails("Invalid configuration 'c': The agent startup parameters must be defined via the "
                + "configuration builder in the Dynatrace.startup method", c -> c.autoStart(s -> {
                    s.enabled(false);
                    s.applicationId("id");
                }));
        // Only the URL scheme differs from the valid case above, so an ftp scheme alone is enough
        // to fail.
        assertVerificationFails("Invalid configuration 'c': Invalid URL value for property 'beaconUrl'",
                c -> c.autoStart(s -> {
                    s.applicationId("id");
                    s.beaconUrl("ftp://h/b");
                }));
        // Web requests stay monitored, but both the okhttp3 and the httpUrlConnection sensors are
        // off.
        assertVerificationFails("Invalid configuration 'c': Web request monitoring is enabled but all sensors are deactivated",
                c -> {
                    c.autoStart(s -> s.enabled(false));
                    c.webRequests(w -> w.sensors(s -> {
                        s.okhttp3(false);
                        s.httpUrlConnection(false);
                    }));
                });
        // With timeout 1000 and maxDuration 500, maxDuration is not greater than timeout, so
        // verification fails.
        assertVerificationFails("Invalid configuration 'c': Property 'maxDuration' must be greater than the property 'timeout'",
                c -> {
                    c.autoStart(s -> s.enabled(false));
                    c.userActions(u -> {
                        u.timeout(1000);
                        u.maxDuration(500);
                    });
                });
    }

    /**
     * Builds the configuration with DirectInstantiator instead of through a project, so no build
     * script is involved. It applies the settings and then calls the verifier directly, which must
     * throw IllegalArgumentException with exactly the given message.
     */
    private static void assertVerificationFails(String message, org.gradle.api.Action<VariantConfiguration> settings) {
        VariantConfiguration configuration = new VariantConfiguration("c", DirectInstantiator.INSTANCE);
        settings.execute(configuration);
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> VerificationUtil.verifyVariantConfiguration(configuration));
        assertEquals(message, e.getMessage());
    }

    @Test
    public void printVariantAffiliationNamesEachVariantsConfiguration() throws Exception {
        // The block declares only paid, so free variants have no configuration. paidDebug is still
        // affiliated even though paid is disabled.
        String out = captureOut(() -> sampleWith("dynatrace { configurations { paid { enabled false } } }")
                .run("printVariantAffiliation"));
        assertThat(out, containsString("Variant 'paidDebug' will use configuration 'paid'"));
        assertThat(out, containsString("Variant 'freeRelease' has no matching configuration"));
    }

    @Test
    public void storeInstrumentationLibrariesCopiesTheThreeJars() throws Exception {
        // Runs on the shared sample. The target directory is then read from the task's own
        // destinationDir property instead of a fixed path.
        sample().run("storeInstrumentationLibraries");
        StoreLibsTask task = (StoreLibsTask) sample().getProject().getTasks().getByName("storeInstrumentationLibraries");
        File dir = task.getDestinationDir().get().getAsFile();
        for (String jar : new String[]{"InstrumentorAPI.jar", "InstrumentorAPI-OkHttp3.jar", "InstrumentorAPI-HttpClient.jar"}) {
            // length() is 0 for a file that does not exist, so this one check covers both an
            // absent jar and an empty one.
            assertTrue(jar, new File(dir, jar).length() > 0);
        }
    }

    @Test
    public void manifestTaskAddsTheAgentsNeeds() throws Exception {
        Task task = sample().getProject().getTasks().getByName("processFreeDebugManifest");
        // The runner writes the merged manifests before the task runs. The returned list is the
        // set of files checked afterwards.
        List<File> manifests = sample().writeMergedManifests(task);
        sample().run("processFreeDebugManifest");
        for (File manifest : manifests) {
            String text = new String(Files.readAllBytes(manifest.toPath()));
            assertThat(text, containsString("android:name=\"com.dynatrace.android.app.Application\""));
            assertThat(text, containsString("android.permission.INTERNET"));
        }
    }

    @Test
    public void manifestWarningsFailTheBuildWhenAsked() throws Exception {
        // Auto-start is off and failOnWarnings is on for the debug build type, so a manifest
        // warning has to fail the build.
        SampleRunner runner = sampleWith("dynatrace { configurations { free { autoStart { enabled false }\n"
                + "debug { failOnWarnings true } } } }");
        Task task = runner.getProject().getTasks().getByName("processFreeDebugManifest");
        // Runs only the task's second action, not the whole task, so the test depends on the order
        // in which the actions were added.
        Exception e = assertThrows(Exception.class, () -> task.getActions().get(1).execute(task));
        assertThat(e.getMessage(), containsString("does not exist"));
    }

    @Test
    public void strictModeFailsAVariantWithoutConfiguration() throws Exception {
        // Strict mode is on, but only paid is configured, so freeDebug has no matching
        // configuration.
        SampleRunner runner = sampleWith("dynatrace { strictMode true\n configurations { paid { enabled false } } }");
        Task task = runner.getProject().getTasks().getByName("processFreeDebugManifest");
        Exception e = assertThrows(Exception.class, () -> task.getActions().get(1).execute(task));
        assertEquals("Strict mode: variant 'freeDebug' has no matching configuration", e.getMessage());
        // The transform fails for the same variant, but its message lacks the "Strict mode: "
        // prefix that the manifest action uses.
        TransformTask transform = DynatraceTransformerTest.transformTask(runner, "freeDebug");
        e = assertThrows(TransformException.class,
                () -> runner.transform(transform, false, null, Status.ADDED, runner.libraries()));
        assertEquals("Variant 'freeDebug' has no matching configuration", e.getMessage());
        // paidDebug has a configuration, so its manifest task gets no strictModeError input; only
        // unmatched variants receive it.
        assertThat(runner.getProject().getTasks().getByName("processPaidDebugManifest").getInputs().getProperties().keySet(),
                org.hamcrest.CoreMatchers.not(hasItem("strictModeError")));
    }

    /**
     * Walks to the innermost cause and returns its message, which is null if that exception has
     * none.
     */
    static String rootMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas that call runners and tasks
     * fit without wrapping.
     */
    interface Run {
        void run() throws Exception;
    }

    static String captureOut(Run run) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, and the finally block restores the original stream even when run
        // throws. Anything any thread prints meanwhile is captured.
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        // Decodes with the platform default charset.
        return out.toString();
    }
}
