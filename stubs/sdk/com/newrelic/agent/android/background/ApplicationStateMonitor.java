// Stand-in for the telemetry agent's ApplicationStateMonitor (the agent cannot be had).
package com.newrelic.agent.android.background;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the started activities and tells its listeners when the application goes to the
 * foreground (first activity started) or to the background (last activity stopped, or UI hidden).
 */
public class ApplicationStateMonitor {

    private static ApplicationStateMonitor instance;

    private final List<ApplicationStateListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;
    private boolean foregrounded;

    public static synchronized ApplicationStateMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    public void addApplicationStateListener(ApplicationStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void activityStarted() {
        if (startedActivities++ == 0 && !foregrounded) {
            foregrounded = true;
            ApplicationStateEvent event = new ApplicationStateEvent(this);
            for (ApplicationStateListener listener : listeners) {
                listener.applicationForegrounded(event);
            }
        }
    }

    public synchronized void activityStopped() {
        if (--startedActivities == 0) {
            uiHidden();
        }
    }

    public synchronized void uiHidden() {
        if (foregrounded) {
            foregrounded = false;
            ApplicationStateEvent event = new ApplicationStateEvent(this);
            for (ApplicationStateListener listener : listeners) {
                listener.applicationBackgrounded(event);
            }
        }
    }
}
