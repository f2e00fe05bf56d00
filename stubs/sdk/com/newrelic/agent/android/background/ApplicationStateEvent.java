// Stand-in for the telemetry agent's ApplicationStateEvent (the agent cannot be had).
package com.newrelic.agent.android.background;

import java.util.EventObject;

/** A change of the application's foreground state; the source is the monitor. */
public class ApplicationStateEvent extends EventObject {
    public ApplicationStateEvent(Object source) {
        super(source);
    }
}
