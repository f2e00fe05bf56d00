// Stand-in for the telemetry agent's FeatureFlag (the agent cannot be had).
package com.newrelic.agent.android;

/** Features of the agent that can be enabled. */
public enum FeatureFlag {
    NetworkRequests
}
