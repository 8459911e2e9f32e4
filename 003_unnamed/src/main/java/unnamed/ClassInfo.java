/*
 * Describes one class by its descriptor and tells whether it extends or implements any of a set of
 * types, walking up the parents through the shared class pool.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A class of the APK: its name, and its super class and interfaces as parents, all descriptors
 * ("Lcom/x/Y;").
 */
public class ClassInfo {
    private final String name;
    private final List<String> parents = new ArrayList<>();

    public ClassInfo(String name, String superClass, List<String> interfaces) {
        this.name = name;
        // A null super class adds no parent; the interfaces follow it.
        if (superClass != null) {
            parents.add(superClass);
        }
        parents.addAll(interfaces);
    }

    public String getName() {
        return name;
    }

    /**
     * The argument is one string of descriptors, each ending in ';'. Checks the parents, then
     * their parents as far as the class pool knows them.
     */
    public boolean inheritsFromAny(String descriptors) {
        // Splits after each ';' and keeps it: "La/B;Lc/D;" becomes La/B; and Lc/D;.
        return inheritsFromAny(Arrays.asList(descriptors.split("(?<=;)")));
    }

    private boolean inheritsFromAny(Collection<String> descriptors) {
        for (String parent : parents) {
            ClassInfo parentInfo = AgentRuntime.getInstance().getClassPool().getClassInfo(parent);
            // A parent missing from the pool can still match by name, but its own parents are not
            // searched.
            if (descriptors.contains(parent)
                    || parentInfo != null && parentInfo.inheritsFromAny(descriptors)) {
                return true;
            }
        }
        return false;
    }
}
