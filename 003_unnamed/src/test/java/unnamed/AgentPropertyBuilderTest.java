/*
 * Tests how AgentPropertyBuilder turns a build configuration into runtime agent properties. It
 * covers URL joining and normalizing, which endpoint keys win over others, which keys are
 * required, and how numbered URL filter pairs are read. Each case fills a Properties object from
 * alternating keys and values and builds with a new AgentConfig. It then checks either the result
 * or the exact IllegalArgumentException message naming a missing key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class AgentPropertyBuilderTest {
    @Test
    public void urlHelpers() {
        assertEquals("https://host.com/env",
                AgentPropertyBuilder.buildUrl("https://host.com", "env", true));
        assertEquals("https://env.host.com", AgentPropertyBuilder.buildUrl("host.com", "env", false));
        // Doubled slashes collapse everywhere except after the scheme, and a trailing slash is
        // dropped.
        assertEquals("https://a.com/b/c", AgentPropertyBuilder.normalizeUrl("https://a.com//b//c/", null));
        // A string without a scheme is collapsed the same way.
        assertEquals("a/b", AgentPropertyBuilder.normalizeUrl("a//b", null));
        // An empty URL yields the fallback given as the second argument.
        assertEquals("default", AgentPropertyBuilder.normalizeUrl("", "default"));
    }

    @Test
    public void autoStartOffNeedsNoApplicationIdAndConfigValuesWin() {
        // AutoStart FALSE means no application ID is demanded. The value is passed through in its
        // own case, configured keys override defaults, and keys not given, such as crash
        // reporting, still appear with their default value.
        Properties runtime = build("DTXAutoStart", "FALSE", "DTXInstrumentLifecycleMonitoring", "false");
        assertEquals("FALSE", runtime.getProperty("DTXAutoStart"));
        assertNull(runtime.getProperty("DTXApplicationID"));
        assertEquals("false", runtime.getProperty("DTXInstrumentLifecycleMonitoring"));
        assertEquals("true", runtime.getProperty("DTXCrashReportingEnabled"));
    }

    @Test
    public void autoStartOnRequiresApplicationId() {
        // An empty DTXAutoStart counts as on, so the missing application ID is reported even
        // though a beacon URL is present.
        assertMissing("DTXApplicationID", "DTXAutoStart", "", "DTXBeaconURL", "https://beacon");
    }

    @Test
    public void beaconUrlWinsOverEnvironmentWhichWinsOverStartupPath() {
        Properties runtime = build("DTXApplicationID", "id", "DTXBeaconURL", "https://beacon",
                "DTXAgentEnvironment", "env", "DTXClusterURL", "https://cluster");
        assertEquals("https://beacon", runtime.getProperty("DTXBeaconURL"));
        // A beacon URL removes both the environment and the cluster URL from the output.
        assertFalse(runtime.containsKey("DTXAgentEnvironment") || runtime.containsKey("DTXClusterURL"));

        // Without a beacon URL, environment plus cluster URL is used, and the startup path is
        // dropped.
        runtime = build("DTXApplicationID", "id", "DTXAgentEnvironment", "env",
                "DTXClusterURL", "https://cluster", "DTXAgentStartupPath", "/start");
        assertEquals("https://cluster", runtime.getProperty("DTXClusterURL"));
        assertNull(runtime.getProperty("DTXAgentStartupPath"));

        // With only an application ID, no endpoint source is given, and the last one checked, the
        // startup path, is named as missing.
        assertMissing("DTXAgentStartupPath", "DTXApplicationID", "id");
    }

    @Test
    public void urlFiltersStopAtTheFirstIncompletePair() {
        // Pair 0 is complete, but pair 1 lacks its Filter. Reading stops there, so pair 2 is
        // dropped even though it is complete.
        Properties runtime = build("DTXAutoStart", "false",
                "DTXUrlFilter.0.UrlName", "a", "DTXUrlFilter.0.Filter", "fa",
                "DTXUrlFilter.1.UrlName", "b",
                "DTXUrlFilter.2.UrlName", "c", "DTXUrlFilter.2.Filter", "fc");
        assertEquals("fa", runtime.getProperty("DTXUrlFilter.0.Filter"));
        assertNull(runtime.getProperty("DTXUrlFilter.1.UrlName"));
        assertNull(runtime.getProperty("DTXUrlFilter.2.UrlName"));
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Properties build(String... keysAndValues) {
        Properties config = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AgentPropertyBuilder(config).buildProperties(new AgentConfig());
    }

    /**
     * Passes only when build throws IllegalArgumentException with exactly this message. The
     * AssertionError from fail is not caught, so a build that throws nothing also fails the test.
     */
    private static void assertMissing(String key, String... keysAndValues) {
        try {
            build(keysAndValues);
            fail("no exception for missing " + key);
        } catch (IllegalArgumentException e) {
            assertEquals("Missing property " + key, e.getMessage());
        }
    }
}
