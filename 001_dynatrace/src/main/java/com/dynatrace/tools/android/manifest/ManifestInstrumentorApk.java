/*
 * Gradle task action that instruments the AndroidManifest.xml of an APK build. It reads the task's
 * manifest output directory through Utils.getValue, picks the sub-variant's file with
 * selectManifestFile and passes it to a processor built with the failsOnWarning flag.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

public class ManifestInstrumentorApk extends ManifestInstrumentorBase implements Action<Task> {

    private AndroidManifestProcessor processor;

    public ManifestInstrumentorApk(String subVariantName, boolean failsOnWarning) {
        super(subVariantName);
        this.processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @Override
    public void execute(Task task) {
        File manifestOutputDirectory;
        try {
            // getManifestOutputDirectory
            manifestOutputDirectory = (File) Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
        }
        catch (Exception e) {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        File manifestFile = selectManifestFile(manifestOutputDirectory);
        processor.instrumentManifest(manifestFile);
    }
}
