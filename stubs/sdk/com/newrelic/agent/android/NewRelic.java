// Stand-in for the telemetry agent's NewRelic entry point (the agent cannot be had); keeps everything in memory.
package com.newrelic.agent.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the application token, enabled features, attributes, user id and custom events in memory
 * instead of reporting them, and reports every call as successful.
 */
public final class NewRelic {

    private static final Set<FeatureFlag> FEATURES = EnumSet.noneOf(FeatureFlag.class);
    private static final Map<String, String> ATTRIBUTES = new HashMap<>();
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();
    private static String userId;
    private static boolean started;

    private final String applicationToken;
    private boolean crashReportingEnabled;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    /**
     * @param applicationToken the token of the application to report for
     * @return the agent configured with the token, to be started with {@link #start(Context)}
     */
    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public NewRelic withCrashReportingEnabled(boolean enabled) {
        this.crashReportingEnabled = enabled;
        return this;
    }

    /**
     * Starts the agent for the application of the context.
     */
    public void start(Context context) {
        synchronized (NewRelic.class) {
            started = true;
        }
    }

    public static synchronized void enableFeature(FeatureFlag featureFlag) {
        FEATURES.add(featureFlag);
    }

    public static synchronized boolean setUserId(String id) {
        userId = id;
        return true;
    }

    public static synchronized boolean setAttribute(String name, String value) {
        ATTRIBUTES.put(name, value);
        return true;
    }

    public static synchronized boolean removeAttribute(String name) {
        ATTRIBUTES.remove(name);
        return true;
    }

    /**
     * Records an event of the given type with a copy of its attributes.
     */
    public static synchronized boolean recordCustomEvent(String eventType, Map<String, Object> attributes) {
        Map<String, Object> event = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        event.put("eventType", eventType);
        EVENTS.add(event);
        return true;
    }
}
