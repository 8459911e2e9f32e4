/*
 * Turns an APK and a configuration file into an instrumented copy. run parses the key=value
 * arguments, builds the runtime properties from the configuration plus the version numbers, and
 * loads every class of the APK into the shared class pool. It then prints the hooks, writes the
 * properties to the work folder's assets, the new APK to dist and the decoded manifest beside
 * them. The pool must be filled before the hooks are printed, because matching walks class parents
 * through it.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.dongliu.apk.parser.ApkFile;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MultiDexContainer;

/**
 * The start of APKit, run by instrument.sh as "instrument.sh apk=<apk file> prop=<properties file>".
 * Prints the activity classes and the listener methods to hook, and writes the APK with
 * Dynatrace.properties in its assets to <apk folder>/<apk name>/dist/<apk file name> and the
 * app's manifest as text to <apk folder>/<apk name>/AndroidManifest-orig.xml. Any failure ends
 * the run with its message and exit code 1.
 */
public class Apkit {
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        for (String arg : args) {
            // Split at the first '=' only: "apk=a=b.apk" gives key apk with value a=b.apk, an
            // argument without '=' maps to an empty value, and a repeated key keeps its last
            // value.
            String[] pair = arg.split("=", 2);
            arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Only presence is checked; an empty value is not caught here.
        if (!arguments.containsKey("apk") || !arguments.containsKey("prop")) {
            throw new IllegalArgumentException(
                    "Usage: instrument.sh apk=<apk file> prop=<properties file>");
        }
        // Made absolute so getParentFile is never null, even for a bare name like app.apk.
        File apk = new File(arguments.get("apk")).getAbsoluteFile();
        Properties configProperties = new Properties();
        try (InputStream in = new FileInputStream(arguments.get("prop"))) {
            configProperties.load(in);
        }

        AgentPropertyBuilder propertyBuilder = new AgentPropertyBuilder(configProperties);
        propertyBuilder.buildProperties(new AgentConfig());
        propertyBuilder.setVersion(AgentVersion.getVersion());
        Properties runtimeProperties = propertyBuilder.getProperties();
        runtimeProperties.setProperty(HookSignatures.VERSION_ADK_MAJOR_KEY,
                String.valueOf(AgentVersion.getMajorVersion()));
        runtimeProperties.setProperty(HookSignatures.VERSION_ADK_MINOR_KEY,
                String.valueOf(AgentVersion.getMinorVersion()));
        runtimeProperties.setProperty(HookSignatures.VERSION_ADK_REVISION_KEY,
                String.valueOf(AgentVersion.getRevisionVersion()));
        runtimeProperties.setProperty(HookSignatures.VERSION_ADK_BUILD_KEY,
                String.valueOf(AgentVersion.getBuildVersion()));

        // Loading comes first, since printHooks asks the class pool for each class and its
        // parents.
        printHooks(loadClasses(apk));

        // For /out/app-debug.apk the name is app-debug and the work folder /out/app-debug; a file
        // name without .apk makes lastIndexOf return -1 and substring throw, after the hooks have
        // been printed.
        String name = apk.getName().substring(0, apk.getName().lastIndexOf(".apk"));
        File workDir = new File(apk.getParentFile(), name);
        File distDir = new File(workDir, "dist");
        distDir.mkdirs();
        File assetsDir = new File(workDir, "assets");
        // writeApk reads the properties back from assetsDir under PROPERTIES_FILE_NAME, so this
        // write has to come first.
        propertyBuilder.writeProperties(name, new StorageDirectory(assetsDir.getPath()));
        writeApk(apk, new File(distDir, apk.getName()),
                new File(assetsDir, AgentPropertyBuilder.PROPERTIES_FILE_NAME));

        // ApkFile decodes the binary manifest into XML text, and try-with-resources closes the
        // APK.
        try (ApkFile apkFile = new ApkFile(apk)) {
            Files.writeString(new File(workDir, "AndroidManifest-orig.xml").toPath(),
                    apkFile.getManifestXml());
        }
    }

    /**
     * Reads classes.dex, classes2.dex and so on into the class pool.
     */
    private static List<ClassDef> loadClasses(File apk) throws Exception {
        List<ClassDef> classDefs = new ArrayList<>();
        MultiDexContainer<?> container = DexFileFactory.loadDexContainer(apk, Opcodes.getDefault());
        for (String entryName : container.getDexEntryNames()) {
            // Any other dex entry name fails the pattern, and its classes are neither returned nor
            // pooled.
            if (entryName.matches("classes\\d*\\.dex")) {
                for (ClassDef classDef : container.getEntry(entryName).getDexFile().getClasses()) {
                    classDefs.add(classDef);
                    // A type found in two dex files appears twice in the list but only once in the
                    // pool, where the later one replaces the earlier.
                    AgentRuntime.getInstance().getClassPool().add(new ClassInfo(
                            classDef.getType(), classDef.getSuperclass(), classDef.getInterfaces()));
                }
            }
        }
        return classDefs;
    }

    private static void printHooks(List<ClassDef> classDefs) {
        ListenerMatcher matcher = new ListenerMatcher(new Vector<>());
        for (ClassDef classDef : classDefs) {
            String className = classDef.getType();
            if (matcher.isActivityClass(
                    AgentRuntime.getInstance().getClassPool().getClassInfo(className))) {
                System.out.println("Activity class " + className);
            }
            for (Method method : classDef.getMethods()) {
                // Return type first, then the parameters joined with no separator: a void method
                // taking a View gives VLandroid/view/View;.
                MethodInfo methodInfo = new MethodInfo(className, method.getName(),
                        method.getReturnType() + String.join("", method.getParameterTypes()));
                // an abstract method, such as a listener interface's own, has no code to hook
                if (method.getImplementation() != null && matcher.acceptListenerMethod(methodInfo)) {
                    // Printed as owner.name.descriptor, e.g.
                    // Lcom/x/Y;.onClick.VLandroid/view/View;.
                    System.out.println("Listener method " + className + "." + method.getName()
                            + "." + methodInfo.getDescriptor());
                }
            }
        }
    }

    /**
     * Copies the APK's entries without the old signature files, which the Gradle plugin signs
     * anew, and adds the properties file to the assets.
     */
    private static void writeApk(File apk, File target, File propertiesFile) throws Exception {
        String propertiesEntry = "assets/" + AgentPropertyBuilder.PROPERTIES_FILE_NAME;
        try (ZipFile in = new ZipFile(apk);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                String entryName = entry.getName();
                // Only files directly in META-INF with these endings are dropped, such as
                // META-INF/CERT.SF, while META-INF/services/x is kept; an existing properties
                // asset is dropped too, as ZipOutputStream refuses a second entry of the same
                // name.
                if (!entryName.matches("META-INF/[^/]+\\.(MF|SF|RSA|DSA|EC)")
                        && !entryName.equals(propertiesEntry)) {
                    // stored stays stored; a deflated entry is compressed anew, to a size of its own
                    ZipEntry copy = new ZipEntry(entry);
                    // The copy carries the source's compressed size, which fresh compression need
                    // not match, and ZipOutputStream throws on a mismatch; -1 lets it record the
                    // new size, while a stored entry's size and CRC still match.
                    copy.setCompressedSize(-1);
                    out.putNextEntry(copy);
                    in.getInputStream(entry).transferTo(out);
                }
            }
            // Added last, with the stream's default method, deflated.
            out.putNextEntry(new ZipEntry(propertiesEntry));
            Files.copy(propertiesFile.toPath(), out);
        }
    }
}
