/*
 * Decides which methods in the examined code are UI listener callbacks to hook. populateRules
 * fills the inherited rules map with one MethodHook per key, the key being a method name or a
 * method name plus "-sherlock"; each hook names the owning type, the method and the exact
 * descriptor, and the matching callback methods on the agent's callback class are then registered
 * through registerCallback. acceptListenerMethod fetches the method's ClassInfo from the runtime's
 * class pool and hands both to matchesListenerMethod, which matches on name and exact descriptor
 * and falls back to the suffixed rule. onOptionsItemSelected also requires the declaring class to
 * inherit from one of the Activity base classes that isActivityClass checks.
 */
package unnamed;

import java.util.Vector;
import java.util.logging.Logger;

public class ListenerMatcher extends HookRegistry {
    private static final Logger LOGGER = Logger.getLogger(ListenerMatcher.class.getName());

    /**
     * Passes the callback list to HookRegistry unchanged.
     */
    public ListenerMatcher(Vector<String> callbacks) {
        super(callbacks);
    }

    /**
     * The ten keys are all distinct, so no put overwrites another. Plain rule keys must equal the
     * method name exactly, because matchesListenerMethod looks rules up by the bare method name.
     */
    @Override
    protected void populateRules() {
        rules.put(
                HookSignatures.ON_CLICK_METHOD,
                new MethodHook(HookSignatures.ANDROID_ON_CLICK_LISTENER,
                        HookSignatures.ON_CLICK_METHOD,
                        HookSignatures.VOID_DESCRIPTOR + HookSignatures.ANDROID_VIEW));
        // "VLandroid/widget/AdapterView;Landroid/view/View;IJ", shared by item click and item
        // selected because both take an AdapterView, a View, an int and a long and return void.
        final String paramsSig = HookSignatures.VOID_DESCRIPTOR + HookSignatures.ANDROID_ADAPTER_VIEW
                + HookSignatures.ANDROID_VIEW + HookSignatures.INT_LONG_SIGNATURE;
        rules.put(
                HookSignatures.ON_ITEM_CLICK_METHOD,
                new MethodHook(HookSignatures.ANDROID_ON_ITEM_CLICK_LISTENER,
                        HookSignatures.ON_ITEM_CLICK_METHOD,
                        paramsSig));
        rules.put(
                HookSignatures.ON_ITEM_SELECTED_METHOD,
                new MethodHook(HookSignatures.ANDROID_ON_ITEM_SELECTED_LISTENER,
                        HookSignatures.ON_ITEM_SELECTED_METHOD,
                        paramsSig));
        // The suffixed item-selected rule differs from the plain one only in its first parameter,
        // IcsAdapterView instead of AdapterView.
        rules.put(
                HookSignatures.ON_ITEM_SELECTED_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                new MethodHook(HookSignatures.ICS_ON_ITEM_SELECTED_LISTENER,
                        HookSignatures.ON_ITEM_SELECTED_METHOD,
                        HookSignatures.VOID_DESCRIPTOR + HookSignatures.ICS_ADAPTER_VIEW
                                + HookSignatures.ANDROID_VIEW + HookSignatures.INT_LONG_SIGNATURE));
        // A boolean return makes the descriptor "ZLandroid/view/MenuItem;".
        rules.put(
                HookSignatures.ON_MENU_ITEM_CLICK_METHOD,
                new MethodHook(HookSignatures.ANDROID_ON_MENU_ITEM_CLICK_LISTENER,
                        HookSignatures.ON_MENU_ITEM_CLICK_METHOD,
                        HookSignatures.BOOLEAN_DESCRIPTOR + HookSignatures.ANDROID_MENU_ITEM));
        rules.put(
                HookSignatures.ON_MENU_ITEM_CLICK_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                new MethodHook(HookSignatures.SHERLOCK_ON_MENU_ITEM_CLICK_LISTENER,
                        HookSignatures.ON_MENU_ITEM_CLICK_METHOD,
                        HookSignatures.BOOLEAN_DESCRIPTOR + HookSignatures.SHERLOCK_MENU_ITEM));
        // Descriptor "VI": void return, one int parameter.
        rules.put(
                HookSignatures.ON_PAGE_SELECTED_METHOD,
                new MethodHook(HookSignatures.ON_PAGE_CHANGE_LISTENER,
                        HookSignatures.ON_PAGE_SELECTED_METHOD,
                        HookSignatures.VOID_DESCRIPTOR + HookSignatures.INT_DESCRIPTOR));
        // Here the owner is the Activity class itself rather than a listener interface.
        rules.put(
                HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD,
                new MethodHook(HookSignatures.ANDROID_ACTIVITY,
                        HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD,
                        HookSignatures.BOOLEAN_DESCRIPTOR + HookSignatures.ANDROID_MENU_ITEM));
        rules.put(
                HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                new MethodHook(HookSignatures.ANDROID_ACTIVITY,
                        HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD,
                        HookSignatures.BOOLEAN_DESCRIPTOR + HookSignatures.SHERLOCK_MENU_ITEM));
        // Descriptor "V" alone means a void method with no parameters.
        rules.put(
                HookSignatures.ON_REFRESH_METHOD,
                new MethodHook(HookSignatures.ON_REFRESH_LISTENER,
                        HookSignatures.ON_REFRESH_METHOD, HookSignatures.VOID_DESCRIPTOR));

        // Each rule key gets a method registered on the callback class. onClick, onPageSelected
        // and onRefresh pass null as the descriptor, while the item methods register
        // "VLandroid/view/View;I", which has only the View and int parameters and not the hooked
        // method's AdapterView and long.
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_CLICK_METHOD, null);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_ITEM_CLICK_METHOD,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.ANDROID_VIEW
                        + HookSignatures.INT_DESCRIPTOR);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_ITEM_SELECTED_METHOD,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.ANDROID_VIEW
                        + HookSignatures.INT_DESCRIPTOR);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK,
                HookSignatures.ON_ITEM_SELECTED_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.ANDROID_VIEW
                        + HookSignatures.INT_DESCRIPTOR);
        // The menu and options keys, plain and "-sherlock" alike, all register the same
        // "VLjava/lang/Object;" descriptor, so both MenuItem types reach one callback signature.
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_MENU_ITEM_CLICK_METHOD,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.OBJECT_CLASS);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK,
                HookSignatures.ON_MENU_ITEM_CLICK_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.OBJECT_CLASS);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK,
                HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.OBJECT_CLASS);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK,
                HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD + HookSignatures.SHERLOCK_SUFFIX,
                HookSignatures.VOID_DESCRIPTOR + HookSignatures.OBJECT_CLASS);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_PAGE_SELECTED_METHOD, null);
        registerCallback(HookSignatures.DYNATRACE_CALLBACK, HookSignatures.ON_REFRESH_METHOD, null);

    }

    /**
     * The argument is one concatenated string of 14 Activity base-class descriptors. The same
     * literal appears in matchesListenerMethod, so the two lists have to be edited together or
     * activity detection and options-item matching will disagree.
     */
    @Override
    public boolean isActivityClass(ClassInfo classInfo) {
        // matches the known Activity base classes
        if (classInfo
                .inheritsFromAny("Landroid/app/Activity;Landroid/accounts/AccountAuthenticatorActivity;Landroid/app/ActivityGroup;Landroid/app/AliasActivity;Landroid/app/ExpandableListActivity;Landroid/support/v4/app/FragmentActivity;Landroid/support/v7/app/AppCompatActivity;Landroid/app/ListActivity;Landroid/app/NativeActivity;Landroid/support/v7/app/ActionBarActivity;Landroid/app/LauncherActivity;Landroid/preference/PreferenceActivity;Landroid/app/TabActivity;Lcom/google/android/maps/MapActivity;")) {
            LOGGER.fine("Candidate activity class " + classInfo.getName());
            return true;
        }
        return false;
    }

    /**
     * The class lookup runs for every method, including ones with no rule; the ClassInfo is only
     * dereferenced for onOptionsItemSelected, so for other methods a null result does no harm.
     */
    @Override
    public boolean acceptListenerMethod(MethodInfo methodInfo) {
        ClassInfo classInfo = AgentRuntime.getInstance().getClassPool().getClassInfo(methodInfo.getClassName());
        if (matchesListenerMethod(classInfo, methodInfo)) {
            LOGGER.fine("Accepting (activity) listener method " + methodInfo.getName());
            return true;
        }
        return false;
    }

    /**
     * Returns false when no rule exists under the bare method name, so a method can never match
     * through its "-sherlock" key alone.
     */
    private boolean matchesListenerMethod(ClassInfo classInfo, MethodInfo methodInfo) {
        boolean matches = false;
        MethodHook rule = rules.get(methodInfo.getName());

        if (rule == null) {
            return matches;
        }

        // For onOptionsItemSelected, the declaring class must descend from one of the Activity
        // base classes before any descriptor is compared.
        // other methods pass, onOptionsItemSelected only when it is an activity
        if (!HookSignatures.ON_OPTIONS_ITEM_SELECTED_METHOD.equals(methodInfo.getName()) || classInfo
                .inheritsFromAny("Landroid/app/Activity;Landroid/accounts/AccountAuthenticatorActivity;Landroid/app/ActivityGroup;Landroid/app/AliasActivity;Landroid/app/ExpandableListActivity;Landroid/support/v4/app/FragmentActivity;Landroid/support/v7/app/AppCompatActivity;Landroid/app/ListActivity;Landroid/app/NativeActivity;Landroid/support/v7/app/ActionBarActivity;Landroid/app/LauncherActivity;Landroid/preference/PreferenceActivity;Landroid/app/TabActivity;Lcom/google/android/maps/MapActivity;")) {
            // e.g. "onOptionsItemSelected" | "onOptionsItemSelected-sherlock"
            matches =
                    rule.getMethodName().equals(methodInfo.getName()) &&
                            rule.getDescriptor().equals(methodInfo.getDescriptor());
            // The plain and "-sherlock" rules share a method name and differ only in the
            // MenuItem or AdapterView type, so the descriptor decides which applies. The
            // suffixed rule is tried only when the plain one fails.
            if (!matches) {
                // checking for e.g. "onOptionsItemSelected-sherlock"
                rule = rules.get(methodInfo.getName() + HookSignatures.SHERLOCK_SUFFIX);
                // Only onItemSelected, onMenuItemClick and onOptionsItemSelected have suffixed
                // rules; for other names the lookup yields null and matches stays false. For
                // example, onItemSelected with an IcsAdapterView first parameter fails the plain
                // rule and matches here.
                if (rule != null) {
                    // Each suffixed rule stores the plain method name, so the name test passes and
                    // the descriptor alone decides.
                    matches =
                            rule.getMethodName().equals(methodInfo.getName()) && rule.getDescriptor()
                                    .equals(methodInfo.getDescriptor());
                }
            }
        }
        return matches;
    }
}
