/*
 * Gradle task that copies three jars bundled as class path resources into its output directory,
 * which Gradle tracks through the @OutputDirectory getter.
 */
package com.dynatrace.tools.android;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

class StoreLibsTask extends DefaultTask {

    private DirectoryProperty outputDir;

    @Inject
    public StoreLibsTask(Project project) {
        // The property starts unset, so it must be given a location before the task runs, because
        // storeLib resolves its files from it.
        outputDir = project.getObjects().directoryProperty();
    }

    @OutputDirectory
    public DirectoryProperty getDestinationDir() {
        return outputDir;
    }

    @TaskAction
    public void store() throws IOException {

        storeLib("InstrumentorAPI.jar", outputDir);
        storeLib("InstrumentorAPI-OkHttp3.jar", outputDir);
        storeLib("InstrumentorAPI-HttpClient.jar", outputDir);
    }

    /**
     * The resource is looked up at the class path root under the same name; copyInputStreamToFile
     * creates missing parent directories and overwrites any existing file.
     */
    private void storeLib(String libName, DirectoryProperty rootFolder) throws IOException {
        File outputLocation = rootFolder.file(libName).get().getAsFile();
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/" + libName), outputLocation);
    }
}
