/*
 * Tests the instrument task end to end on the sample app and, for the property rules, on a bare
 * project. The sample tests build a project through SampleRunner, evaluate it, run
 * autoInstrumentFreeDebug and open its output APK as a jar to check the added properties asset and
 * the signatures. The property test drives the task by hand with a file it refuses, so only
 * instrument.properties gets written, and compares that file's sorted keys. All three read
 * properties files through load.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.tools.android.sample.SampleRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

public class AutoInstrumentTaskTest {

    @Test
    public void autoInstrumentWritesTheSignedInstrumentedApkThatCopyPutsOverThePackagedOne() throws Exception {
        Project project = SampleRunner.createProject(new File("sample-app"), new File("target"));
        ((ProjectInternal) project).evaluate();
        // Looked up only after evaluation, because the variant tasks are created while the project
        // is evaluated.
        AutoInstrumentTask task = (AutoInstrumentTask) project.getTasks().getByName("autoInstrumentFreeDebug");

        SampleRunner.run(task);

        assertEquals("https://beacon.example.com/mbeacon", load(new File(task.getTemporaryDir(), "instrument.properties"))
                .getProperty("DTXBeaconURL"));
        // Opened with verification on, so each entry is checked against the signature files as it
        // is read.
        try (JarFile apk = new JarFile(task.getOutputFile(), true)) {
            assertNotNull(apk.getEntry("assets/Dynatrace.properties"));
            JarEntry dex = apk.getJarEntry("classes.dex");
            try (InputStream in = apk.getInputStream(dex)) {
                // A jar entry's code signers are known only after its stream has been read to the
                // end; before that getCodeSigners returns null.
                in.readAllBytes();
            }
            // Non-null signers show that the instrumented classes.dex is covered by a signature of
            // the output APK.
            assertNotNull(dex.getCodeSigners());
        }
        // Run by hand here, the copy task must leave the packaged APK byte for byte equal to the
        // instrumented one.
        SampleRunner.run(project.getTasks().getByName("copyInstrumentedFreeDebug"));
        assertArrayEquals(Files.readAllBytes(task.getOutputFile().toPath()),
                Files.readAllBytes(task.getApkFile().toPath()));
    }

    /**
     * An app whose build script declares a task and sets minSdkVersion in its flavors only, built
     * with v1 signing and then again without it.
     */
    @Test
    public void aSecondBuildKeepsNoEntryOfTheFirst() throws Exception {
        File dir = Files.createTempDirectory("app").toFile();
        // The relative path to the APKit project would not resolve from the temporary folder, so
        // it is replaced by an absolute one resolved from the working directory.
        String script = Files.readString(new File("sample-app/build.gradle").toPath())
                .replace("minSdkVersion 21", "").replace("dimension 'tier'", "dimension 'tier'; minSdkVersion 21")
                .replace("../../../003_unnamed", new File("../../003_unnamed").getAbsolutePath()) + "\ntask foo {}\n";
        AutoInstrumentTask task = null;
        // Both runs use the same project folder, so an entry left over from the signed run would
        // show in the unsigned run's output.
        for (boolean v1 : new boolean[] {true, false}) {
            Files.writeString(new File(dir, "build.gradle").toPath(),
                    script + "android.signingConfigs.debug.v1SigningEnabled " + v1 + "\n");
            Project project = SampleRunner.createProject(dir, new File("target"));
            // Only build.gradle is written above, so the app sources are copied in before
            // evaluation.
            project.copy(copy -> copy.from(new File("sample-app/src").getAbsoluteFile()).into("src"));
            ((ProjectInternal) project).evaluate();
            task = (AutoInstrumentTask) project.getTasks().getByName("autoInstrumentFreeDebug");
            SampleRunner.run(task);
        }
        try (JarFile apk = new JarFile(task.getOutputFile())) {
            // The v1 signature files must be absent after the unsigned run, while the properties
            // asset is still added.
            assertNull(apk.getEntry("META-INF/CERT.SF"));
            assertNull(apk.getEntry("META-INF/CERT.RSA"));
            assertNotNull(apk.getEntry("assets/Dynatrace.properties"));
        }
    }

    @Test
    public void instrumentPropertiesTakeTheBeaconUrlOverEnvironmentAndTheStartupPathWithoutEnvironment()
            throws IOException {
        // With a beacon URL, environment and cluster are left out: only the beacon URL, the
        // application id and the agent property DTXLogLevel are written.
        assertEquals("[DTXApplicationID, DTXBeaconURL, DTXLogLevel]",
                instrumentProperties("https://beacon", "environment", "https://cluster", "/startup"));
        // Without a beacon URL, environment and cluster are written instead, and the startup path
        // is still left out.
        assertEquals("[DTXAgentEnvironment, DTXApplicationID, DTXClusterURL, DTXLogLevel]",
                instrumentProperties(null, "environment", "https://cluster", "/startup"));
        // With neither, the startup path is written and the cluster is dropped.
        assertEquals("[DTXAgentStartupPath, DTXApplicationID, DTXLogLevel]",
                instrumentProperties(null, null, "https://cluster", "/startup"));
    }

    /**
     * Runs the task on an APK file without the .apk ending, which it refuses once it has written
     * instrument.properties, and returns the keys written there.
     */
    private static String instrumentProperties(String beaconURL, String environmentId, String cluster,
            String startupPath) throws IOException {
        // A bare project without the plugin, so the task is created and configured by hand.
        Project project = ProjectBuilder.builder().build();
        File apkitDir = project.file("apkit");
        apkitDir.mkdirs();
        new File(apkitDir, "instrument.sh").createNewFile();
        AutoInstrumentTask task = project.getTasks().create("autoInstrumentDebug", AutoInstrumentTask.class);
        task.setApkitDir(apkitDir);
        // The .zip ending is what makes the task throw the GradleException caught below.
        task.setApkFile(project.file("app-debug.zip"));
        task.setApplicationId("application-id");
        task.setBeaconURL(beaconURL);
        task.setEnvironmentId(environmentId);
        task.setCluster(cluster);
        task.setStartupPath(startupPath);
        task.setAgentProperties(Collections.singletonMap("DTXLogLevel", "debug"));
        try {
            task.instrument();
            // Reached only if instrument returns normally, which fails the test.
            fail();
        } catch (GradleException e) {
            assertEquals("Task input contains an invalid apk file: " + task.getApkFile(), e.getMessage());
        }
        // A TreeSet sorts the keys, so the result reads like "[A, B]" in a fixed order whatever
        // order the file holds them in.
        return new TreeSet<>(load(new File(task.getTemporaryDir(), "instrument.properties")).keySet()).toString();
    }

    /**
     * Properties.load on a byte stream reads the file as ISO 8859-1; the stream is closed
     * afterwards.
     */
    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
