package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container class which holds all the logic to transform directories, jars and files within a
 * {@link TransformInvocation} in an incremental way.
 */
public class BuildArtifactTransformer {

    /**
     * Logger is named by string, not by class, so the log category stays
     * "BuildArtifactTransformer".
     */
    private static final Logger logger = LoggerFactory.getLogger("BuildArtifactTransformer");

    private BuildHandler buildHandler;
    /**
     * When false, every input is treated as new and fully re-processed, whatever status it
     * reports.
     */
    private boolean isIncremental;

    public BuildArtifactTransformer(final BuildHandler buildHandler, final boolean isIncremental) {
        this.buildHandler = buildHandler;
        this.isIncremental = isIncremental;
    }

    /**
     * Main method in this class to copy or transform all build artifacts (directories, jars, files)
     *
     * @param transformInvocation the transformInvocation from {@link
     *     com.android.build.api.transform.Transform#transform(TransformInvocation)}
     * @throws IOException when there is a problem to access the filesystem
     * @throws InvalidIncrementalStateException when there is a problem with the current incremental
     *     state
     * @throws TransformException when there is a problem to configure the transformation
     */
    public void handleTransformation(final TransformInvocation transformInvocation)
            throws IOException, TransformException, InvalidIncrementalStateException {
        final TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        // sync target directory
        for (final TransformInput input : transformInvocation.getInputs()) {
            for (final DirectoryInput dirInput : input.getDirectoryInputs()) {
                handleDirectoryInput(dirInput, outputProvider);
            }

            for (final JarInput jarInput : input.getJarInputs()) {
                handleJarInput(jarInput, outputProvider);
            }
        }
    }

    /**
     * Modify directoryInput with the provided handler. This logic can transform a directory in an
     * incremental way. This means only the difference between the last build and the current one
     * will be transformed.
     *
     * @param dirInput the directory which will be transformed
     * @param outputProvider will be used to know where the transformed class file must be copied
     * @throws IOException in case we have problems to access the filesystem
     * @throws InvalidIncrementalStateException when there is a problem with the current incremental
     *     state
     * @throws TransformException when there is a problem to configure the transformation
     */
    private void handleDirectoryInput(
            final DirectoryInput dirInput, final TransformOutputProvider outputProvider)
            throws IOException, TransformException, InvalidIncrementalStateException {

        final String name = dirInput.getName();
        final Path output =
                outputProvider
                        .getContentLocation(
                                name, dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY)
                        .toPath();
        final Path rootFile = dirInput.getFile().toPath();
        // Maps a source file to its place under the output directory, e.g. root /in and
        // /in/a/B.class give <output>/a/B.class.
        UnaryOperator<Path> determineOutputFile = file -> output.resolve(rootFile.relativize(file));

        // Statuses with no files have no key here, so each get below may return null.
        final Map<Status, Set<Path>> changedFiles = handleDirectories(dirInput);
        logger.debug("Changed files: " + changedFiles);

        // Unchanged files are only logged; their earlier output is left in place.
        final Set<Path> skippedFiles = changedFiles.get(Status.NOTCHANGED);
        if (skippedFiles != null) {
            for (final Path file : skippedFiles) {
                logger.debug("Skip file/directory " + file);
            }
        }

        final Set<Path> removedFiles = changedFiles.get(Status.REMOVED);
        if (removedFiles != null) {
            // The listener may be null; it is called only for removed files, never for
            // directories.
            final Consumer<Path> listener = buildHandler.getFileRemovedListener(name);
            // Reverse order puts /a/b/C.class before /a/b and /a, so a directory is emptied before
            // deleteIfExists reaches it; a non-empty directory cannot be deleted.
            final List<Path> sortedList =
                    removedFiles.stream()
                            .sorted((path1, path2) -> path2.compareTo(path1)) // children before their parent directories
                            .collect(Collectors.toList());
            for (final Path file : sortedList) {
                final Path outputFile = determineOutputFile.apply(file);
                // The removed source no longer exists, so the output path is what gets checked.
                if (Files.isDirectory(outputFile)) {
                    logger.debug("Remove directory " + outputFile);
                    Files.deleteIfExists(outputFile);
                } else {
                    logger.debug("Remove file " + outputFile);
                    Files.deleteIfExists(outputFile);
                    if (listener != null) {
                        // The listener receives the path below the input root, e.g. a/b/C.class,
                        // so that the package stays part of the class name.
                        listener.accept(rootFile.relativize(file));
                    }
                }
            }
        }

        // Removals run before rewrites; changed files are handled before added ones.
        handleFileTransformation(
                changedFiles.get(Status.CHANGED),
                determineOutputFile,
                buildHandler.getFileTransformer(name, Status.CHANGED),
                Status.CHANGED);

        handleFileTransformation(
                changedFiles.get(Status.ADDED),
                determineOutputFile,
                buildHandler.getFileTransformer(name, Status.ADDED),
                Status.ADDED);
    }

    /**
     * @param dirInput the directory whose files are collected
     * @return a map where the key represents the status and the value the related files for each
     *     status. In a non incremental build all files are reported as ADDED.
     * @throws IOException in case we have problems to access the filesystem
     */
    private Map<Status, Set<Path>> handleDirectories(final DirectoryInput dirInput)
            throws IOException {

        // Incremental: group the changed-file map by status, e.g. {A.class=ADDED, B.class=REMOVED}
        // becomes {ADDED=[A.class], REMOVED=[B.class]}.
        if (isIncremental) {
            return dirInput.getChangedFiles().entrySet().stream()
                    .collect(
                            Collectors.groupingBy(
                                    Map.Entry::getValue,
                                    Collectors.mapping(
                                            fileStatusEntry -> fileStatusEntry.getKey().toPath(),
                                            Collectors.toSet())));
        } else {
            // Full build: every regular file below the input root is reported as ADDED;
            // directories are left out.
            final Set<Path> classFiles =
                    Files.walk(dirInput.getFile().toPath())
                            .filter(file -> !Files.isDirectory(file))
                            .collect(Collectors.toSet());
            final Map<Status, Set<Path>> changes = new HashMap<>();
            changes.put(Status.ADDED, classFiles);
            return changes;
        }
    }

    /**
     * Modify jarInput with the provided handler. This logic can transform a jar in an incremental
     * way. This means if the jar was not changed between the last build and the current one, it
     * will be skipped. When that jar was added or changed, it will be handed to the jar transformer
     * of the build handler.
     *
     * @param jarInput the jar which will be transformed
     * @param outputProvider the outputProvider from {@link
     *     TransformInvocation#getOutputProvider()}
     * @throws IOException in case we have problems to access the filesystem
     * @throws InvalidIncrementalStateException when there is a problem with the current incremental
     *     state
     * @throws TransformException when there is a problem to configure the transformation
     */
    private void handleJarInput(final JarInput jarInput, final TransformOutputProvider outputProvider)
            throws IOException, TransformException, InvalidIncrementalStateException {
        final Path jarFile = jarInput.getFile().toPath();
        final String name = jarInput.getName();
        Path output =
                outputProvider
                        .getContentLocation(
                                name, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR)
                        .toPath();
        Status status = jarInput.getStatus();
        // A full build ignores NOTCHANGED and CHANGED so no jar is skipped; REMOVED still deletes.
        if (!isIncremental && status != Status.REMOVED) {
            status = Status.ADDED;
        }

        switch (status) {
            case NOTCHANGED:
                logger.debug("Skip jar " + jarFile);
                break;
            case REMOVED:
                logger.debug("Remove jar " + output);
                Files.deleteIfExists(output);
                final Consumer<Path> listener = buildHandler.getJarRemovedListener(name);
                if (listener != null) {
                    // Unlike the directory case, the listener gets the source jar path.
                    listener.accept(jarFile);
                }
                break;
            case ADDED:
            case CHANGED:
                logger.debug("Store jar " + jarFile + " to " + output);
                // Only new outputs need their parent directory created; a CHANGED jar's output
                // location was already created by an earlier build.
                if (status == Status.ADDED) {
                    Files.createDirectories(output.getParent());
                }
                buildHandler.getJarTransformer(name, status).transformJar(jarFile, output);
                break;
            default:
                break;
        }
    }

    private void handleFileTransformation(
            final Set<Path> files,
            final UnaryOperator<Path> determineOutputFile,
            final FileTransformer handler,
            final Status status)
            throws TransformException, InvalidIncrementalStateException, IOException {
        // Null when no file had this status.
        if (files == null) {
            return;
        }

        for (final Path file : files) {
            // Incremental change lists may contain directories, which are not transformed.
            if (Files.isDirectory(file)) {
                logger.debug("Ignore directory " + file + " with status = " + status);
                continue;
            }
            // Only class files are passed on; other files are not written to the output.
            if (!file.toString().endsWith(".class")) {
                logger.debug("Ignore non class file " + file);
                continue;
            }

            final Path outputFile = determineOutputFile.apply(file);
            logger.debug("Store file " + file + " to " + outputFile);

            // Same rule as for jars: CHANGED files are written where their previous output already
            // lives.
            if (status == Status.ADDED) {
                Files.createDirectories(outputFile.getParent());
            }

            handler.transformFile(file, outputFile);
        }
    }
}
