// Stand-in for the telemetry agent's Trace (the agent cannot be had); marks traced methods and types the kept trace.
package com.newrelic.agent.android.tracing;

/** Marks a method whose calls are traced; also the type of the trace kept by a TraceFieldInterface. */
public @interface Trace {
}
