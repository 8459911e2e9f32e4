/*
 * Base of the hook matchers: a subclass fills rules in populateRules and answers the activity and
 * listener checks, and registerCallback turns a rule into a signature string in the caller's
 * vector.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the hook rules keyed by method name, filled by populateRules, and collects the callback
 * signatures in the given vector, each joined as owner.method.descriptor like
 * HookSignatures.OKHTTP_CLIENT_INIT_SIGNATURE.
 */
public abstract class HookRegistry {
    protected final Map<String, MethodHook> rules = new HashMap<>();
    private final Vector<String> callbacks;

    protected HookRegistry(Vector<String> callbacks) {
        this.callbacks = callbacks;
        // Runs inside this constructor, after callbacks is set but before any subclass field
        // initializer, so populateRules may call registerCallback but must not read the subclass's
        // own fields.
        populateRules();
    }

    protected abstract void populateRules();

    /**
     * The method name is the one of the rule under methodKey; a null descriptor takes the rule's.
     */
    protected void registerCallback(String owner, String methodKey, String descriptor) {
        // methodKey must already be in rules; e.g. owner Lcom/x/Y; with a rule for onClick and a
        // null descriptor adds Lcom/x/Y;.onClick. followed by the rule's own descriptor.
        MethodHook rule = rules.get(methodKey);
        callbacks.add(owner + "." + rule.getMethodName() + "."
                + (descriptor != null ? descriptor : rule.getDescriptor()));
    }

    public abstract boolean isActivityClass(ClassInfo classInfo);

    public abstract boolean acceptListenerMethod(MethodInfo methodInfo);
}
