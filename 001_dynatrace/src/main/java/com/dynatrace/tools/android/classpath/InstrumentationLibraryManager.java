/*
 * Copies bundled instrumentation API jars from a given directory into the transform output as
 * external-library jars and returns their output paths. The base jar is always stored. The OkHttp3
 * and HttpClient jars are stored only when the configuration marks those libraries as used. In
 * incremental builds, jars already in the output are reused. A jar for a library that is no longer
 * used but still sits in the output makes the run fail, because nothing here deletes output jars.
 */
package com.dynatrace.tools.android.classpath;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationLibraryManager {
    public static final String INSTRUMENTOR_API_APACHE = "InstrumentorAPI-HttpClient.jar";
    public static final String INSTRUMENTOR_API_OKHTTP3 = "InstrumentorAPI-OkHttp3.jar";
    public static final String INSTRUMENTOR_API = "InstrumentorAPI.jar";

    private static final Logger logger = LoggerFactory.getLogger("InstrumentationLibraryManager");
    /**
     * Prefix of the output content name. Storing and checking both build the name the same way, so
     * they resolve to the same location.
     */
    private static final String UNIQUE_AGENT_IDENTIFIER = "com.dynatrace.agent:";
    private TransformOutputProvider outputProvider;
    private boolean isIncremental;

    private Path instrLibDirectory;

    public InstrumentationLibraryManager(TransformOutputProvider outputProvider, boolean isIncremental,
            Path instrLibDirectory) {
        this.outputProvider = outputProvider;
        this.isIncremental = isIncremental;
        this.instrLibDirectory = instrLibDirectory;
    }

    /**
     * Resolves the location exactly as storeInternalLibrary does. If a jar for a now-unused
     * library is still there, the incremental state cannot be repaired here, so an exception is
     * thrown.
     */
    private void verifyInternalStateForRemove(String libName) throws InvalidIncrementalStateException {
        Path outputLocation = outputProvider
                .getContentLocation(UNIQUE_AGENT_IDENTIFIER + libName,
                        Collections.singleton(QualifiedContent.DefaultContentType.CLASSES),
                        Collections.singleton(QualifiedContent.Scope.EXTERNAL_LIBRARIES), Format.JAR)
                .toPath();
        if (Files.exists(outputLocation)) {
            logger.debug("invalid incremental state detected for internal jar " + libName + " at " + outputLocation);
            throw new InvalidIncrementalStateException();
        }
    }

    /**
     * In an incremental build, an existing output jar is returned untouched. A missing mandatory
     * jar is an error, while a missing optional one falls through and is copied, for example when
     * okhttp3 has just been switched on.
     */
    private Path storeInternalLibrary(String libName, boolean mandatoryLib) throws IOException, TransformException {
        Path outputLocation = outputProvider
                .getContentLocation(UNIQUE_AGENT_IDENTIFIER + libName,
                        Collections.singleton(QualifiedContent.DefaultContentType.CLASSES),
                        Collections.singleton(QualifiedContent.Scope.EXTERNAL_LIBRARIES), Format.JAR)
                .toPath();
        if (isIncremental) {
            if (Files.exists(outputLocation)) {
                return outputLocation;
            }
            logger.debug("missing internal jar " + libName);
            if (mandatoryLib) {
                throw new TransformException("unexpected incremental state for internal library " + libName
                        + ". Please open a support ticket. " + "Clean and rebuild the application to solve the problem");
            }
        }
        logger.debug("Store internal jar " + libName + " to " + outputLocation);

        // Parent directories may not exist yet. Files.copy without options throws
        // FileAlreadyExistsException if the target exists, so a non-incremental run needs the
        // location to be free.
        Files.createDirectories(outputLocation.getParent());
        Files.copy(instrLibDirectory.resolve(libName), outputLocation);

        return outputLocation;
    }

    public List<Path> addAllInternalLibraries(ClassPathSpecificConfiguration usedLibraries)
            throws TransformException, IOException, InvalidIncrementalStateException {

        List<Path> additionalClassPathJars = new ArrayList<>();

        // The base jar is stored first and is mandatory, so the returned list starts with it,
        // followed by OkHttp3 and then HttpClient when used.
        additionalClassPathJars.add(storeInternalLibrary(INSTRUMENTOR_API, true));

        if (usedLibraries.okhttp3) {
            additionalClassPathJars.add(storeInternalLibrary(INSTRUMENTOR_API_OKHTTP3, false));
        } else if (isIncremental) {
            verifyInternalStateForRemove(INSTRUMENTOR_API_OKHTTP3);
        }

        if (usedLibraries.httpClient) {
            additionalClassPathJars.add(storeInternalLibrary(INSTRUMENTOR_API_APACHE, false));
        } else if (isIncremental) {
            verifyInternalStateForRemove(INSTRUMENTOR_API_APACHE);
        }

        return additionalClassPathJars;
    }
}
