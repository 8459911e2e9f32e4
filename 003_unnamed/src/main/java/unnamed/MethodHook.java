/*
 * Value object for one hook rule; registerCallback reads its method name and descriptor to build a
 * callback string.
 */
package unnamed;

/**
 * A hook rule: the owner descriptor, the plain method name and the method descriptor in the
 * HookSignatures form (return type first, then the parameter types).
 */
public class MethodHook {
    private final String owner;
    private final String methodName;
    private final String descriptor;

    public MethodHook(String owner, String methodName, String descriptor) {
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
