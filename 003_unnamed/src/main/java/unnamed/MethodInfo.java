/*
 * Value object that Apkit builds for each method it scans and hands to the listener matcher; e.g.
 * void onClick(View) in Lcom/x/Y; gives name onClick and descriptor VLandroid/view/View;.
 */
package unnamed;

/**
 * A method of the APK: the declaring class as a descriptor, the name and the descriptor in the
 * HookSignatures form, return type first and then the parameter types, with no parentheses.
 */
public class MethodInfo {
    private final String className;
    private final String name;
    private final String descriptor;

    public MethodInfo(String className, String name, String descriptor) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
