// Stand-in for the telemetry agent's JSONObjectInstrumentation (the agent cannot be had).
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

/** Does the JSONObject call it wraps. */
public final class JSONObjectInstrumentation {

    private JSONObjectInstrumentation() {}

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
