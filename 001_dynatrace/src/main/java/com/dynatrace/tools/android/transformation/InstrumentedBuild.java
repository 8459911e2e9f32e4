/*
 * Instruments class bytes through the Instrumentor, either from one class file or entry by entry
 * from a jar, and writes the result to the output path. Each transformer asks the tracker group
 * for a verifier keyed by input name, flagged true only for CHANGED inputs. Removal listeners drop
 * classes or whole groups from that tracker. Both paths funnel into transformContent.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.tools.android.IncrementalStateTrackerGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentedBuild implements BuildHandler {

    private static final Logger logger = LoggerFactory.getLogger("InstrumentedBuild");

    /**
     * Lets file reads and jar entry streams share one read-instrument-write step, with IOException
     * left for transformContent to wrap.
     */
    @FunctionalInterface
    interface BytesReader { byte[] read() throws IOException; }

    @FunctionalInterface
    interface BytesWriter { void write(final byte[] bytes) throws IOException; }

    private Instrumentor instrumentor;
    private IncrementalStateTrackerGroup tracker;

    public InstrumentedBuild(final Instrumentor instrumentor, final IncrementalStateTrackerGroup tracker) {
        this.instrumentor = instrumentor;
        this.tracker = tracker;
    }

    /**
     * Converts a file name to a fully qualified class name.
     * [/]a/package/name/To/Class.class is converted to a.package.name.To.Class
     *
     * @param fileName the file name to convert
     * @return the converted class name
     */
    public static String convertFileNameToClassName(final String fileName) {
        // Drops one leading separator and cuts the last six characters (the length of ".class"),
        // so the name must end in .class. Example: "/a/b/C.class" has length 12, giving
        // substring(1, 6) = "a/b/C", then "a.b.C".
        int startIndex = fileName.startsWith("/") || fileName.startsWith("\\") ? 1 : 0;
        return fileName.substring(startIndex, fileName.length() - 6).replace('\\', '.').replace('/', '.');
    }

    @Override
    public Consumer<Path> getFileRemovedListener(final String name) {
        // BuildArtifactTransformer passes the path below the input root, so a/b/C.class removes
        // a.b.C from the named group.
        return file ->
                tracker.removeClass(name, convertFileNameToClassName(file.toString()));
    }

    @Override
    public FileTransformer getFileTransformer(final String name, final Status status) {
        // getVerifier runs inside the lambda, so each transformed file gets its own call; ADDED
        // passes false.
        return (source, dest) ->
                transformFile(
                        source,
                        dest,
                        tracker.getVerifier(name, status == Status.CHANGED));
    }

    @Override
    public Consumer<Path> getJarRemovedListener(final String name) {
        // The removed jar's path is ignored; the whole group under the input name is dropped.
        return jarName ->
                tracker.removeGroup(name);
    }

    private void transformFile(final Path source, final Path dest, final IncrementalStateVerifier verifier)
            throws InvalidIncrementalStateException, TransformException {
        // Only the destination's file name, without its directories, becomes the class name, used
        // only in error messages.
        final String className = convertFileNameToClassName(dest.getFileName().toString());
        transformContent(() -> Files.readAllBytes(source), bytes -> Files.write(dest, bytes), className, verifier);
    }

    private void transformContent(final BytesReader reader, final BytesWriter writer, final String className, final IncrementalStateVerifier verifier)
            throws InvalidIncrementalStateException, TransformException {

        try {
            writer.write(instrumentor.instrument(reader.read(), verifier));
        } catch (final InvalidIncrementalStateException e) {
            throw e;
        } catch (final IOException e) {
            throw new TransformException("Unable to instrument class " + className, e);
        } catch (final Exception e) {
            throw new TransformException("Unable to instrument class " + className + ". Please open a support ticket", e);
        }
    }

    @Override
    public JarTransformer getJarTransformer(final String name, final Status status) {
        // Unlike files, one jar verifier is fetched per jar and shared by all its entries.
        return (source, dest) ->
                transformJar(
                        source,
                        dest,
                        tracker.getJarVerifier(name, status == Status.CHANGED));
    }

    private void transformJar(
            final Path jarFile, final Path output, final IncrementalStateVerifier verifier)
            throws IOException, InvalidIncrementalStateException, TransformException {

        // Resources close in reverse order: input jar, JarOutputStream (finishing the jar), then
        // the file stream. The output's parent must already exist.
        try (FileOutputStream fos = new FileOutputStream(output.toFile());
             JarOutputStream jos = new JarOutputStream(fos);
             JarFile jar = new JarFile(jarFile.toFile())) {

            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }

                // Directories and non-class entries are not written, so the output jar holds only
                // class entries.
                if (entry.isDirectory()) {
                    logger.debug("Ignore directory " + entry.getName());
                    continue;
                }
                if (!entry.getName().endsWith(".class")) {
                    logger.debug("Ignore non class file " + entry.getName());
                    continue;
                }

                logger.debug("Store jar entry " + entry.getName());

                // The new entry carries only the name; the instrumented bytes go between
                // putNextEntry and closeEntry.
                jos.putNextEntry(new JarEntry(entry.getName()));
                try (InputStream is = jar.getInputStream(entry)) {
                    final String className = convertFileNameToClassName(entry.getName());
                    transformContent(() -> IOUtils.toByteArray(is), jos::write, className, verifier);
                }
                jos.closeEntry();
            }
        }
    }
}
