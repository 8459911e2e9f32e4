/*
 * Wraps one directory path string, kept as given with no checks, so callers can pass a directory
 * as its own type.
 */
package unnamed;

/**
 * The directory that AgentPropertyBuilder.writeProperties writes Dynatrace.properties into.
 */
public class StorageDirectory {
    private final String path;

    public StorageDirectory(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
