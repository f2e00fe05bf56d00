package com.ixravio.careaware.dialer.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixravio.careaware.dialer.R;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.background.ApplicationStateEvent;
import com.newrelic.agent.android.background.ApplicationStateListener;
import com.newrelic.agent.android.background.ApplicationStateMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements application lifecycle callbacks to track foreground state
 * and stages New Relic attributes, user and events while the application is in the background.
 */
public final class NewRelicBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NewRelicBackgroundManager";
    /**
     * Sentinel stored in stagedStrings to mean "remove this key" on replay. A real value of "null"
     * set while in the background is therefore applied as a removal.
     */
    private static final String NULL_STRING_VALUE = "null";

    private static NewRelicBackgroundManager instance = null;
    private AtomicInteger numStartedActivities = new AtomicInteger();
    private static AtomicBoolean inForeground = new AtomicBoolean();
    private static Map<String, String> stagedStrings = new HashMap<>();
    private static List<Map<String, Map<String, Object>>> stagedEvents = new ArrayList<>();
    private static String stagedUser;

    private NewRelicBackgroundManager(Context context) {
        init(context);
    }

    /**
     * Use this method to retrieve the instance of the NewRelicBackgroundManager.
     *
     * @param context to instantiate the singleton.
     *
     * @return {@link NewRelicBackgroundManager}.
     */
    public static synchronized NewRelicBackgroundManager getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new NewRelicBackgroundManager(context);
        }
        return instance;
    }

    private void init(Context context) {
        NewRelic.enableFeature(FeatureFlag.NetworkRequests);
        // The agent is started here, before the listener below is registered.
        NewRelic.withApplicationToken(context.getString(R.string.new_relic_key))
                .withCrashReportingEnabled(true).start(context);

        // On each foreground event, replays everything staged while in the background, then
        // empties the staging collections.
        ApplicationStateMonitor.getInstance().addApplicationStateListener(new ApplicationStateListener() {
            @Override
            public synchronized void applicationForegrounded(ApplicationStateEvent e) {

                // apply the values staged while in the background
                if (stagedUser != null) {
                    CLog.v(TAG, "NR Set user ID() " + stagedUser + " Result: " + NewRelic.setUserId(stagedUser));
                    stagedUser = null;
                }
                // Only the last set or remove per key survives staging, and HashMap does not keep
                // call order across keys.
                for (Map.Entry<String, String> entry : stagedStrings.entrySet()) {
                    if (!NULL_STRING_VALUE.equals(entry.getValue())) {
                        NewRelic.setAttribute(entry.getKey(), entry.getValue());
                    } else {
                        NewRelic.removeAttribute(entry.getKey());
                    }
                }
                CLog.v(TAG, "NR Set attribute values: " + stagedStrings);
                stagedStrings.clear();

                // Events replay in the order they were staged.
                for (Map<String, Map<String, Object>> eventMap : stagedEvents) {
                    for (Map.Entry<String, Map<String, Object>> entry : eventMap.entrySet()) {
                        CLog.d(TAG, "NR event " + entry.getKey() + " recorded. Result: " + NewRelic.recordCustomEvent(entry.getKey(), entry.getValue()));
                    }
                }
                stagedEvents.clear();
            }

            @Override
            public void applicationBackgrounded(ApplicationStateEvent event) {
                // do nothing
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CLog.v(TAG, "onActivityStarted()" + numStartedActivities);
        // getAndIncrement returns the prior count, so only the first started activity marks the
        // app as in the foreground.
        if (numStartedActivities.getAndIncrement() == 0) {
            inForeground.set(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CLog.v(TAG, "onActivityStopped()" + numStartedActivities);
        // compareAndSet makes uiHidden fire once per foreground period, when the last started
        // activity stops.
        if (numStartedActivities.decrementAndGet() == 0 && inForeground.compareAndSet(true, false)) {
            // Notify the New Relic ApplicationStateMonitor that the UI is hidden.
            ApplicationStateMonitor.getInstance().uiHidden();
        }
    }

    /**
     * Use this method to set a string attribute to pass to New Relic
     *
     * @param key string on NRQL query.
     * @param value string for NRQL key.
     */
    public synchronized void setAttribute(String key, String value) {
        // inForeground starts false and is set only in onActivityStarted, so calls made before any
        // activity starts are staged.
        if (inForeground.get()) {
            CLog.v(TAG, "NR Set attribute " + value + " Result: " + NewRelic.setAttribute(key, value));
        } else {
            stagedStrings.put(key, value);
        }
    }

    /**
     * Use this method to remove a string attribute from NR.
     *
     * @param key string on NRQL query.
     */
    public synchronized void removeAttribute(String key) {
        if (inForeground.get()) {
            CLog.v(TAG, "NR Remove attribute " + key + " Result: " + NewRelic.removeAttribute(key));
        } else {
            stagedStrings.put(key, NULL_STRING_VALUE);
        }
    }

    /**
     * Use this method to set the user ID to pass to New Relic
     *
     * @param userId string on NRQL query.
     */
    public synchronized void setUser(String userId) {
        // A null id becomes the string "null", so it is still sent or staged rather than skipped.
        userId = userId != null ? userId : NULL_STRING_VALUE;
        if (inForeground.get()) {
            CLog.v(TAG, "NR Set user ID() " + userId + " Result: " + NewRelic.setUserId(userId));
        } else {
            // Only the latest staged user is kept; earlier ones are overwritten.
            stagedUser = userId;
        }
    }

    /**
     * Use this method to record custom event information.
     *
     * @param eventName string to set event.
     * @param attributes map of attributes on the event.
     */
    public synchronized void recordCustomEvent(String eventName, Map<String, Object> attributes) {
        if (inForeground.get()) {
            CLog.d(TAG, "NR event " + eventName + " recorded. Result: " + NewRelic.recordCustomEvent(eventName, attributes));
        } else {
            // Each event gets its own single-entry map, so repeated events with the same name are
            // all kept.
            Map<String, Map<String, Object>> eventMap = new HashMap<>();
            eventMap.put(eventName, attributes);
            stagedEvents.add(eventMap);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }
}
