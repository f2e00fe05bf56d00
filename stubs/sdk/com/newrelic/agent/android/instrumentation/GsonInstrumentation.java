// Stand-in for the telemetry agent's GsonInstrumentation (the agent cannot be had).
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.lang.reflect.Type;

/** Does the Gson call it wraps. */
public final class GsonInstrumentation {

    private GsonInstrumentation() {}

    public static String toJson(Gson gson, Object src) {
        return gson.toJson(src);
    }

    public static String toJson(Gson gson, JsonElement jsonElement) {
        return gson.toJson(jsonElement);
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(Gson gson, Reader json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
