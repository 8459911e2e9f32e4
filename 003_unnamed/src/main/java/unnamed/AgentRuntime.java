/*
 * One instance for the whole JVM, so the pool that Apkit fills in loadClasses is the same one that
 * ClassInfo and the hook printing read afterwards.
 */
package unnamed;

/**
 * Holds what one APKit run shares: the class pool that the start fills from the APK.
 */
public final class AgentRuntime {
    private static final AgentRuntime INSTANCE = new AgentRuntime();

    private final ClassPool classPool = new ClassPool();

    private AgentRuntime() {
    }

    public static AgentRuntime getInstance() {
        return INSTANCE;
    }

    public ClassPool getClassPool() {
        return classPool;
    }
}
