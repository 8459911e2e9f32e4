/*
 * Apkit.run passes an instance to AgentPropertyBuilder.buildProperties; every getter returns true
 * whatever the configuration holds.
 */
package unnamed;

/**
 * The instrumentation switches that AgentPropertyBuilder writes when the configuration properties
 * leave them empty. APKit instruments everything, so each one is on.
 */
public class AgentConfig {
    public boolean isInstrumentLifecycleMonitoring() {
        return true;
    }

    public boolean isInstrumentWebRequestTagging() {
        return true;
    }

    public boolean isInstrumentWebRequestTiming() {
        return true;
    }

    public boolean isInstrumentAutoUserAction() {
        return true;
    }

    public boolean isCrashReportingEnabled() {
        return true;
    }
}
