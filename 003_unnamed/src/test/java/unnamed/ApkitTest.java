/*
 * Runs Apkit end to end on a small APK built in a temporary folder and checks both its console
 * report and the files it writes. The test writes a dex with dexlib2. It packs that dex with a
 * manifest and a string resource by running the aapt command, which must be on the PATH. It then
 * calls Apkit.main with apk= and prop= arguments while System.out is captured. Last, it inspects
 * app/dist/app.apk and app/AndroidManifest-orig.xml, which Apkit creates beside the input APK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs a manifest and a string resource with aapt, which stores resources.arsc, and a dex with
     * an Activity, a click listener and a support-library listener interface into app.apk.
     */
    @Test
    public void runPrintsHooksAndWritesDistApkWithProperties() throws Exception {
        File raw = folder.newFolder("raw");
        // MainActivity and Clicker get method bodies. The support-library listener interface gets
        // only an abstract method with no code.
        DexFileFactory.writeDexFile(new File(raw, "classes.dex").getPath(),
                new ImmutableDexFile(Opcodes.getDefault(), List.of(
                        classDef("Lcom/example/MainActivity;", "Landroid/app/Activity;", List.of(),
                                "onOptionsItemSelected", "Landroid/view/MenuItem;", "Z", true),
                        classDef("Lcom/example/Clicker;", "Ljava/lang/Object;",
                                List.of("Landroid/view/View$OnClickListener;"),
                                "onClick", "Landroid/view/View;", "V", true),
                        classDef("Landroid/support/v4/view/ViewPager$OnPageChangeListener;",
                                "Ljava/lang/Object;", List.of(), "onPageSelected", "I", "V", false))));
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest package=\"com.example\"/>");
        File values = folder.newFolder("res", "values");
        Files.writeString(new File(values, "strings.xml").toPath(),
                "<resources><string name=\"app\">App</string></resources>");
        // Locates the jar on the test class path that holds android.app.Activity. Its path has the
        // form file:...jar!/..., so the substring below strips the file: prefix and everything
        // from the ! on to pass the bare jar path to aapt -I.
        String androidJar = getClass().getResource("/android/app/Activity.class").getPath();
        File apk = new File(folder.getRoot(), "app.apk");
        // aapt adds the classes.dex found in the raw folder to the package and must exit with
        // status 0. inheritIO sends its output to the test log.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                androidJar.substring("file:".length(), androidJar.indexOf('!')),
                "-S", values.getParent(), "-F", apk.getPath(), raw.getPath()).inheritIO().start().waitFor());
        File prop = folder.newFile("instrument.properties");
        // Only the application ID and a beacon URL are given, which is enough for autostart, since
        // the beacon URL stands in for every other endpoint key.
        Files.writeString(prop.toPath(), "DTXApplicationID=app-id\nDTXBeaconURL=https://beacon\n");

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // The buffer replaces System.out only around main. The finally block restores it, so a
        // failure in main cannot leave later tests printing into the buffer.
        PrintStream originalOut = System.out;
        System.setOut(new PrintStream(stdout, true));
        try {
            Apkit.main(new String[] {"apk=" + apk, "prop=" + prop});
        } finally {
            System.setOut(originalOut);
        }

        // Hooks print as class.method.descriptor, with the return type first. For example,
        // ZLandroid/view/MenuItem; is a boolean method taking one MenuItem.
        assertTrue(stdout.toString().contains("Activity class Lcom/example/MainActivity;"));
        assertTrue(stdout.toString().contains("Listener method Lcom/example/MainActivity;"
                + ".onOptionsItemSelected.ZLandroid/view/MenuItem;"));
        assertTrue(stdout.toString().contains(
                "Listener method Lcom/example/Clicker;.onClick.VLandroid/view/View;"));
        // The abstract method of the support-library interface must not be reported at all.
        assertFalse(stdout.toString().contains("onPageSelected"));
        // Output goes to a folder named after the input APK without its extension, here app, and
        // the rebuilt APK sits in its dist subfolder.
        try (ZipFile dist = new ZipFile(new File(folder.getRoot(), "app/dist/app.apk"))) {
            Properties runtime = new Properties();
            runtime.load(dist.getInputStream(dist.getEntry("assets/Dynatrace.properties")));
            assertEquals("app-id", runtime.getProperty("DTXApplicationID"));
            assertNotNull(dist.getEntry("classes.dex"));
            // resources.arsc must still be uncompressed in the rebuilt APK.
            assertEquals(ZipEntry.STORED, dist.getEntry("resources.arsc").getMethod());
        }
        // The manifest as it was before Apkit changed it is kept under this name.
        assertTrue(Files.readString(new File(folder.getRoot(), "app/AndroidManifest-orig.xml")
                .toPath()).contains("package=\"com.example\""));
    }

    /**
     * Builds a public class holding one public method with a single parameter. When withCode is
     * false, the method is abstract and has no implementation. When it is true, it gets a
     * one-register body of a single instruction.
     */
    private static ClassDef classDef(String type, String superClass, List<String> interfaces,
            String method, String parameter, String returnType, boolean withCode) {
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue(), superClass, interfaces,
                null, null, null, List.of(new ImmutableMethod(type, method,
                        List.of(new ImmutableMethodParameter(parameter, null, null)), returnType,
                        AccessFlags.PUBLIC.getValue() | (withCode ? 0 : AccessFlags.ABSTRACT.getValue()),
                        null, null, withCode ? new ImmutableMethodImplementation(1,
                                List.of(new ImmutableInstruction10x(Opcode.RETURN_VOID)), null, null)
                                : null)));
    }
}
