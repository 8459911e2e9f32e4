/*
 * Copies class files and jars unchanged; with no removal listeners, BuildArtifactTransformer only
 * deletes the outputs of removed inputs.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public class NonInstrumentedBuild implements BuildHandler {

    public NonInstrumentedBuild() {
    }

    @Override
    public Consumer<Path> getFileRemovedListener(final String name) {
        // Returning null tells BuildArtifactTransformer to skip notification.
        return null;
    }

    @Override
    public FileTransformer getFileTransformer(final String name, final Status status) {
        // REPLACE_EXISTING lets CHANGED inputs overwrite outputs left by earlier builds.
        return (source, dest) -> Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Consumer<Path> getJarRemovedListener(final String name) {
        return null;
    }

    @Override
    public JarTransformer getJarTransformer(final String name, final Status status) {
        return (source, dest) -> Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
    }
}
