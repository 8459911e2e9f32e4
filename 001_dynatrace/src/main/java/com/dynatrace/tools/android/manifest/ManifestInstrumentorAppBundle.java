/*
 * Gradle task action for app bundle builds that instruments two manifests from the same task, the
 * APK one and the bundle one. It fetches both output locations through Utils.getValue, resolving
 * the bundle location according to the Android Gradle plugin version given at construction. It
 * then hands each selected file to the same AndroidManifestProcessor, APK first.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AGPVersion;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Provider;

public class ManifestInstrumentorAppBundle extends ManifestInstrumentorBase implements Action<Task> {

    private AGPVersion pluginVersion;
    private AndroidManifestProcessor processor;

    public ManifestInstrumentorAppBundle(String subVariantName, AGPVersion pluginVersion, boolean failsOnWarning) {
        super(subVariantName);
        this.pluginVersion = pluginVersion;
        processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @Override
    public void execute(Task task) {
        final File manifestDir;
        final File bundleManifestDir;
        try {
            // apk manifest is always a Provider<Directory>
            Provider<Directory> directory = (Provider<Directory>) Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
            manifestDir = directory.get().getAsFile();

            // Plugin versions 3.3 to 3.5 return the bundle location as a plain File; any other
            // version is treated as returning a DirectoryProperty, and a mismatched type ends in
            // the catch block.
            if (pluginVersion.isEither(AGPVersion.V3_3, AGPVersion.V3_4, AGPVersion.V3_5)) {
                // getBundleManifestOutputDirectory when plugins are older than 3.6.0
                // bundle manifest is a directory
                bundleManifestDir = (File) Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
            }
            else {
                // getBundleManifestOutputDirectory when plugins are 3.6.X or newer
                // bundle manifest is a directory property
                DirectoryProperty bundleManifestDirProperty = (DirectoryProperty) Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
                bundleManifestDir = bundleManifestDirProperty.getAsFile().get();
            }
        }
        catch (Exception e) {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        // The manifests are processed in order; if the first call throws, the bundle manifest is
        // left unchanged.
        processor.instrumentManifest(selectManifestFile(manifestDir));
        processor.instrumentManifest(selectManifestFile(bundleManifestDir));
    }
}
