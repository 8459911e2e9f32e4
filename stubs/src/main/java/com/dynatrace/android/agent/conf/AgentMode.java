package com.dynatrace.android.agent.conf;

/**
 * Stand-in for the agent library: how the agent reaches its server, by a beacon URL (SAAS) or by
 * an agent path.
 */
public enum AgentMode {
    SAAS,
    AGENT_PATH
}
