// Stand-in for the telemetry agent's TraceFieldInterface (the agent cannot be had).
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/** Implemented by classes that keep the trace the agent hands them. */
public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
