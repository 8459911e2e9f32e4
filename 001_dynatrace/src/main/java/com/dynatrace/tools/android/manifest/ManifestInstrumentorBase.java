/*
 * Shared base for the manifest task actions. It holds the getter names used to read manifest
 * locations from Gradle tasks, the failure message, a common logger and the rule that maps an
 * output directory to a sub-variant's manifest file.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManifestInstrumentorBase {

    protected static final String FAILED_FINDING_MANIFEST = "Failed to determine the location of the AndroidManifest.xml" +
            " file. Cannot add the Dynatrace Application" +
            " class to the Android Manifest";
    protected static final String GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY = "getBundleManifestOutputDirectory";
    protected static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";
    protected static final String ANDROID_MANIFEST_XML = "AndroidManifest.xml";

    /**
     * One static logger, named "ManifestInstrumentor", is shared by all subclasses.
     */
    protected static final Logger logger = LoggerFactory.getLogger("ManifestInstrumentor");

    private String subVariantName;

    public ManifestInstrumentorBase(String subVariantName) {
        this.subVariantName = subVariantName;
    }

    /**
     * With subVariantName "debug" the result is manifestDir/debug/AndroidManifest.xml, while null
     * or empty gives manifestDir/AndroidManifest.xml; the path is only built, not checked for
     * existence.
     */
    protected File selectManifestFile(File manifestDir)  {
        String manifestFileName = ANDROID_MANIFEST_XML;
        if (subVariantName != null && !subVariantName.isEmpty()) {
            manifestFileName = subVariantName + File.separator + manifestFileName;
        }
        return new File(manifestDir, manifestFileName);
    }
}
