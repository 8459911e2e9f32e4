/*
 * Holds the agent's version as fixed constants behind static getters;
 * AgentPropertyBuilder.setVersion writes the full version into the runtime properties.
 */
package unnamed;

public final class AgentVersion {
    /**
     * The four numeric fields repeat the dotted string's parts, so a version change has to update
     * all six constants together.
     */
    private static final String VERSION = "7.2.2.1233";
    private static final String FULL_VERSION = "7.2.2.1233";
    private static final int MAJOR_VERSION = 7;
    private static final int MINOR_VERSION = 2;
    private static final int REVISION_VERSION = 2;
    private static final int BUILD_VERSION = 1233;

    public static String getVersion() {
        return VERSION;
    }

    public static String getFullVersion() {
        return FULL_VERSION;
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    public static int getRevisionVersion() {
        return REVISION_VERSION;
    }

    public static int getBuildVersion() {
        return BUILD_VERSION;
    }
}
