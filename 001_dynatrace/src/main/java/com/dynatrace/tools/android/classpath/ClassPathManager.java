/*
 * Builds a transform's class path from the boot class path plus the directory and jar files of its
 * inputs and referenced inputs, and uses it to check the app before instrumentation.
 * analyzeClassPath loads that path in an isolated class loader. It rejects builds that hold a
 * legacy agent, are already instrumented, lack the agent SDK or carry an SDK version different
 * from Version.getFullVersion(). It then reports which requested HTTP libraries are present.
 * buildClassPath can append further files after the fixed entries.
 */
package com.dynatrace.tools.android.classpath;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.dynatrace.tools.android.Version;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClassPathManager {
    /**
     * Computed once in the constructor, in the order boot class path, inputs, referenced inputs.
     * Nothing changes it afterwards.
     */
    private List<URI> systemClassPath;

    public ClassPathManager(List<File> bootClasspath, Collection<TransformInput> inputs,
            Collection<TransformInput> referencedInputs) {
        systemClassPath = Stream
                .of(bootClasspath.stream(), convertToFileStream(inputs), convertToFileStream(referencedInputs))
                .flatMap(Function.identity()).map(File::toURI).collect(Collectors.toList());
    }

    /**
     * Flattens each input's directory inputs and then its jar inputs into their files.
     */
    private static Stream<File> convertToFileStream(Collection<TransformInput> input) {
        return input.stream()
                .flatMap(transformInput -> Stream.of(transformInput.getDirectoryInputs(), transformInput.getJarInputs()))
                .flatMap(Collection::stream).map(QualifiedContent::getFile);
    }

    /**
     * Wraps the checked MalformedURLException in an unchecked one so the conversion can run inside
     * a stream map.
     */
    private static URL convertUriToUrl(URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException("invalid uri: " + uri, e);
        }
    }

    /**
     * Null files means the fixed class path alone; otherwise the given paths are appended after
     * it. URLClassLoader searches in order, so for a class present twice the fixed entries win.
     */
    public URL[] buildClassPath(List<Path> files) {
        Stream<URI> stream = systemClassPath.stream();
        if (files != null) {
            stream = Stream.concat(stream, files.stream().map(Path::toUri));
        }
        return stream.map(ClassPathManager::convertUriToUrl).toArray(URL[]::new);
    }

    public ClassPathSpecificConfiguration analyzeClassPath(ClassPathSpecificConfiguration libraryCheckList)
            throws TransformException, IOException {
        // The null parent keeps the build tool's own classes out of every lookup, so only the
        // app's path is checked. Try-with-resources closes the loader and its open jars.
        try (URLClassLoader classLoader = URLClassLoader.newInstance(buildClassPath(null), null)) {
            ClassPathAnalyzer analyzer = new ClassPathAnalyzer(classLoader);
            if (analyzer.containsCompuwareAgent()) {
                throw new TransformException("Invalid agent version detected");
            }
            if (analyzer.containsInstrumentationLibraries()) {
                throw new TransformException("This build was already auto-instrumented");
            }
            String agentVersion = analyzer.determineAgentVersion();
            if (agentVersion == null) {
                throw new TransformException("OneAgent SDK missing");
            }
            if (!Version.getFullVersion().equals(agentVersion)) {
                throw new TransformException("OneAgent SDK version " + agentVersion
                        + " does not match Dynatrace Android Gradle plugin version " + Version.getFullVersion());
            }
            // A library switched off in the check list is reported absent without probing. For
            // example, okhttp3 false in the input gives false even if OkHttp3 is on the path.
            boolean okhttp3 = libraryCheckList.okhttp3 ? analyzer.containsOkHttp3Library() : false;
            boolean httpClient = libraryCheckList.httpClient ? analyzer.containsHttpClientLibrary() : false;
            return new ClassPathSpecificConfiguration(okhttp3, httpClient);
        }
    }
}
