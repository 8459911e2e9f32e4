package com.dynatrace.android.agent.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the agent library: the settings the agent starts with. The instrumentation loads
 * the build's preset values into each new builder.
 */
public class ConfigurationBuilder {
    private final AgentMode agentMode;
    private final String applicationId;
    private final String endpoint;
    final Map<String, Object> settings = new LinkedHashMap<>();

    public ConfigurationBuilder(AgentMode agentMode, String applicationId, String endpoint) {
        this.agentMode = agentMode;
        this.applicationId = applicationId;
        this.endpoint = endpoint;
    }

    @Override
    public String toString() {
        return agentMode + " " + applicationId + " " + endpoint + " " + settings;
    }
}
