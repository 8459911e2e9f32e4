/*
 * Tests instrumentation end to end on real byte code. Class-level setup compiles the sample app
 * into a temporary folder, builds an isolated loader over android.jar, the compiled classes, the
 * sample libraries and the API jars, and collects class bytes by internal name. Each test builds a
 * VariantConfiguration and instruments classes through InstrumentorConfigurator. It then inspects
 * the result with ASM, either by listing calls into com/dynatrace/android/ types or by loading and
 * running the rewritten classes. The static loader and classes map are filled once and only read
 * afterwards.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.classpath.ClassPathSpecificConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.sample.SampleRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.gradle.internal.reflect.DirectInstantiator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Instruments the sample app's classes, compiled against android.jar, OkHttp3 and the agent
 * stand-in, the way the transform does, and reads the calls into the stand-in's callbacks.
 */
public class InstrumentorTest {

    /**
     * A ClassRule, so the folder lives for the whole class; the compiled sample classes in it back
     * the shared loader.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Relative to the working directory, so the tests must run from the module root where the
     * build left sdk/, sample-libs/ and classes/.
     */
    private static final File TARGET = new File("target");
    private static final File AGENT_JAR = new File(TARGET, "sample-libs/agent-android.jar");
    private static final File OKHTTP_JAR = new File(TARGET, "sample-libs/okhttp-3.14.9.jar");

    private static URLClassLoader loader;
    /**
     * Keys are internal names without .class, such as com/example/sample/MainActivity$1. Jar
     * classes are added after the sample classes, so a jar entry with the same name replaces the
     * compiled one.
     */
    private static Map<String, byte[]> classes = new HashMap<>();

    @BeforeClass
    public static void compileSampleApp() throws Exception {
        SampleRunner.compile(new File("examples/sample-app/src/main/java"), temp.getRoot(), TARGET);
        // android.jar comes first, then the freshly compiled classes, then the libraries and API
        // jars. The URLClassLoader searches them in this order.
        List<File> path = new ArrayList<>(Arrays.asList(new File(TARGET, "sdk/platforms/android-28/android.jar"), temp.getRoot()));
        path.addAll(SampleRunner.libraries(TARGET));
        for (String api : new String[]{"InstrumentorAPI.jar", "InstrumentorAPI-OkHttp3.jar"}) {
            path.add(new File(TARGET, "classes/" + api));
        }
        List<URL> urls = new ArrayList<>();
        for (File file : path) {
            urls.add(file.toURI().toURL());
        }
        // The parent is null, so only the listed jars and folders are visible, not the test's own
        // class path. JDK classes still come from the bootstrap loader.
        loader = new URLClassLoader(urls.toArray(new URL[0]), null);

        try (Stream<Path> files = Files.walk(temp.getRoot().toPath())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                classes.put(temp.getRoot().toPath().relativize(file).toString().replace(".class", ""), Files.readAllBytes(file));
            }
        }
        readJar(AGENT_JAR, null);
        // Only OkHttpClient is taken from OkHttp, which is enough to see the newInstance call in
        // its constructor.
        readJar(OKHTTP_JAR, "okhttp3/OkHttpClient");
    }

    private static void readJar(File jar, String only) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            // A null only takes every class in the jar; otherwise only the entry named only +
            // ".class" is taken. The IOException is rethrown unchecked because forEach cannot
            // throw checked exceptions.
            jarFile.stream().filter(e -> e.getName().endsWith(".class") && (only == null || e.getName().equals(only + ".class")))
                    .forEach(e -> {
                        try {
                            classes.put(e.getName().replace(".class", ""), IOUtils.toByteArray(jarFile.getInputStream(e)));
                        } catch (IOException ex) {
                            throw new IllegalStateException(ex);
                        }
                    });
        }
    }

    private static VariantConfiguration configuration() {
        VariantConfiguration configuration = new VariantConfiguration("debug", DirectInstantiator.INSTANCE);
        configuration.debug(debug -> debug.byteCodeVerification(true));
        // The application id and beacon URL set here are what startConfiguration later finds at
        // the start of the started configuration string.
        configuration.autoStart(start -> {
            start.applicationId("app-id");
            start.beaconUrl("https://beacon.example.com/mbeacon");
        });
        return configuration;
    }

    /**
     * Instruments every class through the plugin's configurator and returns them by name.
     */
    private static Map<String, ClassNode> instrument(VariantConfiguration configuration) throws Exception {
        Instrumentor instrumentor = instrumentor(configuration, loader);
        Map<String, ClassNode> result = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            ClassNode node = new ClassNode();
            // The filter lambda accepts every class and key, so only the configuration decides
            // what is instrumented. Each result is read back into a ClassNode and stored under the
            // same key as in classes.
            new ClassReader(instrumentor.instrument(entry.getValue(), (className, keys) -> true)).accept(node, 0);
            result.put(entry.getKey(), node);
        }
        return result;
    }

    private static Instrumentor instrumentor(VariantConfiguration configuration, URLClassLoader classLoader) throws Exception {
        // The exclusion manager is derived from the same configuration, so exclude settings made
        // by a test take effect.
        return new InstrumentorConfigurator(new ClassPathSpecificConfiguration(true, false), configuration,
                VariantConfigurationUtil.generateExclusionManager(configuration)).generateVariantSpecificInstrumentor(classLoader, null);
    }

    /**
     * The calls into the agent, as "method Class.callee".
     */
    private static List<String> calls(ClassNode node) {
        List<String> calls = new ArrayList<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                // Only owners under com/dynatrace/android/ count, so calls into the app, Android
                // or OkHttp are ignored.
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.startsWith("com/dynatrace/android/")) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    // Keeps the simple owner name. For example, onClick calling
                    // com/dynatrace/android/callback/Callback.onClick_ENTER gives "onClick
                    // Callback.onClick_ENTER".
                    calls.add(method.name + " " + call.owner.substring(call.owner.lastIndexOf('/') + 1) + "." + call.name);
                }
            }
        }
        return calls;
    }

    private static void assertCalls(ClassNode node, String... expected) {
        // Uses containsAll, so extra calls are allowed and order does not matter. The failure
        // message lists the class and every call found.
        assertTrue(node.name + " " + calls(node), calls(node).containsAll(Arrays.asList(expected)));
    }

    /**
     * Runs the instrumented ConfigurationFactory.getConfiguration with the instrumented agent.
     */
    private static String startConfiguration(Map<String, ClassNode> instrumented) throws Exception {
        // The null parent sends every class outside the bootstrap loader to findClass.
        // Configuration classes come from the instrumented nodes, everything else from the shared
        // loader.
        ClassLoader agent = new ClassLoader(null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // This is a prefix match, so ConfigurationFactory and every other class in that
                // package whose name starts with Configuration is defined from its instrumented
                // node.
                if (!name.startsWith("com.dynatrace.android.agent.conf.Configuration")) {
                    return loader.loadClass(name);
                }
                // Flags 0 recompute neither frames nor maximums; the node keeps what was read, so
                // those are written as they are.
                ClassWriter writer = new ClassWriter(0);
                instrumented.get(name.replace('.', '/')).accept(writer);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        // Calls the static getConfiguration and turns the result into a string, so a null result
        // becomes "null".
        return String.valueOf(agent.loadClass("com.dynatrace.android.agent.conf.ConfigurationFactory").getMethod("getConfiguration").invoke(null));
    }

    @Test
    public void enabledSensorsCallTheCallbacksAndTheAgentStartsWithTheBuildSettings() throws Exception {
        VariantConfiguration configuration = configuration();
        // The timeout of 700 is expected back as graceTime=700 in the started configuration.
        configuration.userActions(userActions -> userActions.timeout(700));
        configuration.hybridWebView(hybrid -> {
            hybrid.enabled(true);
            hybrid.domains(".example.com");
        });
        // Switched on here for the LocationTracker check further down.
        configuration.locationMonitoring(true);
        Map<String, ClassNode> instrumented = instrument(configuration);

        assertCalls(instrumented.get("com/example/sample/MainActivity$1"), "onClick Callback.onClick_ENTER", "onClick Callback.onClick_EXIT");
        // the lambda listener runs through a new method, the CookieManager call is in its body
        assertCalls(instrumented.get("com/example/sample/MainActivity"), "instrumented$0$onCreate Callback.onClick_ENTER",
                "instrumented$0$onCreate Callback.onClick_EXIT", "lambda$onCreate$0 Callback.restoreCookies",
                "onCreate Callback.onCreate", "onPause Callback.onPause", "onStart Callback.onStart", "onDestroy Callback.onDestroy",
                "onOptionsItemSelected Callback.onOptionsItemSelected_ENTER", "onOptionsItemSelected Callback.onOptionsItemSelected_EXIT");
        assertCalls(instrumented.get("com/example/sample/NetworkClient"), "loadWithUrlConnection Callback.openConnection",
                "loadWithUrlConnection Callback.getInputStream", "loadWithUrlConnection Callback.getResponseCode",
                "loadWithOkHttp OkCallback.enqueue");
        assertCalls(instrumented.get("com/example/sample/NetworkClient$1"), "onResponse OkCallback.onResponse_ENTER",
                "onResponse OkCallback.onResponse_EXIT", "onFailure OkCallback.onFailure_ENTER", "onFailure OkCallback.onFailure_EXIT");
        assertCalls(instrumented.get("okhttp3/OkHttpClient"), "<init> OkCallback.newInstance");
        assertCalls(instrumented.get("com/example/sample/LocationTracker"), "onLocationChanged Callback.onLocationChanged");
        assertCalls(instrumented.get("com/example/sample/SampleApplication"), "onCreate Callback.onCreate");
        assertCalls(instrumented.get("com/dynatrace/android/app/Application"), "onCreate Callback.onCreate");

        String started = startConfiguration(instrumented);
        // The string must begin with the application id and beacon URL set in configuration().
        assertTrue(started, started.startsWith("SAAS app-id https://beacon.example.com/mbeacon {"));
        assertTrue(started, started.contains("graceTime=700,") && started.contains("monitoredDomains=.example.com,")
                && started.contains("hybridApp=true,"));
    }

    @Test
    public void disabledSensorsAddNoCallsAndManualStartLeavesTheStartToTheApp() throws Exception {
        VariantConfiguration configuration = configuration();
        // With auto start off, the instrumented getConfiguration returns null, which the last
        // assertion reads as "null".
        configuration.autoStart(start -> start.enabled(false));
        // Only the click sensor is off, so the options menu callbacks stay while every onClick
        // call disappears.
        configuration.userActions(userActions -> userActions.sensors(sensors -> sensors.click(false)));
        // Turning web requests off removes both the URLConnection and the OkHttp calls from
        // NetworkClient.
        configuration.webRequests(webRequests -> webRequests.enabled(false));
        Map<String, ClassNode> instrumented = instrument(configuration);

        assertEquals(Collections.emptyList(), calls(instrumented.get("com/example/sample/MainActivity$1")));
        assertEquals(Collections.emptyList(), calls(instrumented.get("com/example/sample/NetworkClient")));
        // Location monitoring is not switched on in this configuration, so LocationTracker keeps
        // no agent calls.
        assertEquals(Collections.emptyList(), calls(instrumented.get("com/example/sample/LocationTracker")));
        List<String> mainActivity = calls(instrumented.get("com/example/sample/MainActivity"));
        assertFalse(mainActivity.toString(), mainActivity.stream().anyMatch(call -> call.contains("onClick") || call.contains("restoreCookies")));
        assertTrue(mainActivity.contains("onOptionsItemSelected Callback.onOptionsItemSelected_ENTER"));
        assertEquals("null", startConfiguration(instrumented));
    }

    @Test
    public void excludedPackagesClassesAndMethodsAreLeftAlone() throws Exception {
        VariantConfiguration configuration = configuration();
        configuration.exclude(exclude -> {
            exclude.classes("com.example.sample.NetworkClient");
            // Excludes a single method: onPause loses its call while the other MainActivity
            // callbacks keep theirs.
            exclude.methods("com.example.sample.MainActivity.onPause");
        });
        Map<String, ClassNode> instrumented = instrument(configuration);

        assertEquals(Collections.emptyList(), calls(instrumented.get("com/example/sample/NetworkClient")));
        // The anonymous class NetworkClient$1 counts as excluded together with its outer class.
        assertEquals(Collections.emptyList(), calls(instrumented.get("com/example/sample/NetworkClient$1")));
        List<String> mainActivity = calls(instrumented.get("com/example/sample/MainActivity"));
        assertFalse(mainActivity.contains("onPause Callback.onPause"));
        assertTrue(mainActivity.contains("onCreate Callback.onCreate"));
        // the always excluded okhttp3 package keeps OkHttpClient instrumented
        assertCalls(instrumented.get("okhttp3/OkHttpClient"), "<init> OkCallback.newInstance");
    }

    @Test
    public void lambdasInOverloadedConstructorsGetTrampolinesOfTheirOwn() throws Exception {
        // A fresh class with two constructors, each creating its own lambda, checks that each
        // listener still works after instrumentation.
        File source = temp.newFolder("clicks");
        Files.write(new File(source, "Clicks.java").toPath(), ("package com.example; import android.view.View;\n"
                + "public class Clicks { public View.OnClickListener a;\n"
                + "public Clicks() { a = v -> {}; }\npublic Clicks(int start) { a = v -> {}; } }").getBytes());
        // Sources and class files share one folder, and Clicks.class is read back from it by
        // package path.
        SampleRunner.compile(source, source, TARGET);
        // The loader over that folder has the shared loader as parent, so Android and agent
        // classes resolve through it.
        byte[] bytes = instrumentor(configuration(), new URLClassLoader(new URL[]{source.toURI().toURL()}, loader)).instrument(
                Files.readAllBytes(new File(source, "com/example/Clicks.class").toPath()), (className, keys) -> true);
        // Defines the instrumented Clicks in a child of the shared loader, so the callback classes
        // it calls are found there. The anonymous subclass only gives access to the protected
        // defineClass.
        Class<?> clicks = new ClassLoader(loader) {
            Class<?> define() {
                return defineClass("com.example.Clicks", bytes, 0, bytes.length);
            }
        }.define();

        List<String> events = new ArrayList<>();
        // Collects the message of every record logged to com.dynatrace.android.callback while the
        // two listeners run.
        Handler recorder = new Handler() {
            @Override
            public void publish(LogRecord record) {
                events.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("com.dynatrace.android.callback").addHandler(recorder);
        Method onClick = loader.loadClass("android.view.View$OnClickListener").getMethod("onClick", loader.loadClass("android.view.View"));
        // Each listener comes from a fresh instance, one per constructor, and is invoked with a
        // null View, so every event ends in null.
        onClick.invoke(clicks.getField("a").get(clicks.getConstructor().newInstance()), (Object) null);
        onClick.invoke(clicks.getField("a").get(clicks.getConstructor(int.class).newInstance(1)), (Object) null);
        // Removed again so records from later tests do not reach this list.
        Logger.getLogger("com.dynatrace.android.callback").removeHandler(recorder);
        // Two enter/exit pairs in order, one per constructor's lambda, each wrapped exactly once.
        assertEquals(Arrays.asList("onClick enter null", "onClick exit null", "onClick enter null", "onClick exit null"), events);
    }

    @Test
    public void sensorKeysMustBeUniqueAcrossTransformers() {
        // Adding the same factory twice registers its sensor key twice, which build has to reject.
        Instrumentor.Builder builder = new Instrumentor.Builder().setClassLoader(loader)
                .addTransformerFactories(new LocationTransformerFactory(), new LocationTransformerFactory());
        Exception e = assertThrows(IllegalArgumentException.class, builder::build);
        assertEquals("duplicate sensor key: LocationSensor", e.getMessage());
    }

    @Test
    public void failingVerificationHandsTheRewrittenBytesToTheConsumer() throws Exception {
        Class<?> listener = loader.loadClass("android.location.LocationListener");
        Class<?> location = loader.loadClass("android.location.Location");
        // passes the listener where the callback takes the location
        MethodSensor wrongArgument = new MethodSensorImpl(listener.getMethod("onLocationChanged", location), new StartMethodTransformation(
                loader.loadClass("com.dynatrace.android.callback.Callback").getMethod("onLocationChanged", location),
                ParameterInstructionProvider.withThis()));
        // Collects whatever the instrumentor hands to its verification consumer.
        List<byte[]> dumped = new ArrayList<>();
        // A single transformer with one deliberately mismatched sensor, so verification of the
        // rewritten LocationTracker fails.
        Instrumentor instrumentor = new Instrumentor.Builder().setClassLoader(loader).setVerificationConsumer(dumped::add)
                .addTransformerFactory((classLoader, warningsAsErrors) -> new DefaultSubTransformer("Wrong", new ArrayList<>(),
                        Collections.singletonList(new SensorGroupImpl<MethodSensor>("Wrong", listener, wrongArgument)), classLoader, warningsAsErrors))
                .build();

        byte[] bytes = classes.get("com/example/sample/LocationTracker");
        // instrument throws IllegalStateException on failed verification, but only after the
        // consumer has received the bytes.
        assertThrows(IllegalStateException.class, () -> instrumentor.instrument(bytes, (className, keys) -> true));
        assertEquals(1, dumped.size());
        // ClassReader reads the name back from the dumped bytes, showing they are the
        // LocationTracker class.
        assertEquals("com/example/sample/LocationTracker", new ClassReader(dumped.get(0)).getClassName());
    }
}
