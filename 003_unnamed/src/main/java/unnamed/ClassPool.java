/*
 * Lookup table shared through AgentRuntime; adding a class under a name already present replaces
 * it, and an unknown name gives null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes of the APK, keyed by descriptor.
 */
public class ClassPool {
    private final Map<String, ClassInfo> classes = new HashMap<>();

    public void add(ClassInfo classInfo) {
        classes.put(classInfo.getName(), classInfo);
    }

    public ClassInfo getClassInfo(String name) {
        return classes.get(name);
    }
}
