/*
 * Tests ListenerMatcher's two decisions. The first is whether a class descends from an Android
 * activity class, found by following superclasses through AgentRuntime's shared class pool. The
 * second is whether a method's class, name and descriptor mark it as a listener callback. Every
 * helper call registers its class in that singleton pool, which these tests never clear, so class
 * names stay distinct across tests.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ListenerMatcherTest {
    /**
     * The matcher is built with an empty Vector. The classes it consults come from the shared
     * class pool that add fills.
     */
    private final ListenerMatcher matcher = new ListenerMatcher(new Vector<>());

    @Test
    public void activityClassesAreFoundThroughTheClassPool() {
        // BaseActivity extends the support-library AppCompatActivity directly, which counts as an
        // activity.
        ClassInfo base = add("Lt/BaseActivity;", "Landroid/support/v7/app/AppCompatActivity;");
        assertTrue(matcher.isActivityClass(base));
        // Main is recognised only by looking up BaseActivity in the pool and then following that
        // class's superclass.
        assertTrue(matcher.isActivityClass(add("Lt/Main;", "Lt/BaseActivity;")));
        assertFalse(matcher.isActivityClass(add("Lt/Plain;", "Ljava/lang/Object;")));
    }

    @Test
    public void onOptionsItemSelectedMatchesOnlyInActivities() {
        add("Lt/Menus;", "Landroid/app/ListActivity;");
        add("Lt/NoActivity;", "Ljava/lang/Object;");
        assertTrue(accept("Lt/Menus;", "onOptionsItemSelected", "ZLandroid/view/MenuItem;"));
        // The ActionBarSherlock MenuItem type is accepted as well as Android's.
        assertTrue(accept("Lt/Menus;", "onOptionsItemSelected",
                "ZLcom/actionbarsherlock/view/MenuItem;"));
        // Same name and descriptor, but the class does not descend from any activity.
        assertFalse(accept("Lt/NoActivity;", "onOptionsItemSelected", "ZLandroid/view/MenuItem;"));
    }

    @Test
    public void listenerMethodsMatchByNameAndDescriptorOrTheirSherlockVariant() {
        add("Lt/Listener;", "Ljava/lang/Object;");
        assertTrue(accept("Lt/Listener;", "onClick", "VLandroid/view/View;"));
        // onItemSelected is also accepted with Sherlock's IcsAdapterView as its first parameter.
        assertTrue(accept("Lt/Listener;", "onItemSelected",
                "VLcom/actionbarsherlock/internal/widget/IcsAdapterView;Landroid/view/View;IJ"));
        // An extra int parameter changes the descriptor, so a matching name alone is not enough.
        assertFalse(accept("Lt/Listener;", "onClick", "VLandroid/view/View;I"));
        assertFalse(accept("Lt/Listener;", "onLongClick", "ZLandroid/view/View;"));
    }

    private static ClassInfo add(String name, String superClass) {
        // No interfaces are given. The class is put into the shared pool before it is returned, so
        // later superclass lookups by this name find it.
        ClassInfo classInfo = new ClassInfo(name, superClass, List.of());
        AgentRuntime.getInstance().getClassPool().add(classInfo);
        return classInfo;
    }

    private boolean accept(String className, String method, String descriptor) {
        return matcher.acceptListenerMethod(new MethodInfo(className, method, descriptor));
    }
}
