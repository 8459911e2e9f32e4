/*
 * Single-method contract for rewriting one jar file into another path, usable as a lambda.
 * Failures surface as I/O, transform or invalid-incremental-state exceptions.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface JarTransformer {
    /**
     * Writes the transformed form of the input jar to output; output's parent already exists.
     */
    void transformJar(Path input, Path output) throws IOException, TransformException, InvalidIncrementalStateException;
}
