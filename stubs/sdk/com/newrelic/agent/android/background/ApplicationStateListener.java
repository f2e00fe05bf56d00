// Stand-in for the telemetry agent's ApplicationStateListener (the agent cannot be had).
package com.newrelic.agent.android.background;

/** Told when the application goes to the foreground or to the background. */
public interface ApplicationStateListener {
    void applicationForegrounded(ApplicationStateEvent event);

    void applicationBackgrounded(ApplicationStateEvent event);
}
