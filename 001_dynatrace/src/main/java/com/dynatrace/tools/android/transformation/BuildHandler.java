/*
 * Supplies, per input name and change status, the transformers and removal listeners that
 * BuildArtifactTransformer applies to directory and jar inputs.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;

import java.nio.file.Path;
import java.util.function.Consumer;

public interface BuildHandler {
    Consumer<Path> getFileRemovedListener(String name);
    FileTransformer getFileTransformer(String name, Status status);
    Consumer<Path> getJarRemovedListener(String name);
    JarTransformer getJarTransformer(String name, Status status);
}
