// Stand-in for the telemetry agent's BitmapFactoryInstrumentation (the agent cannot be had).
package com.newrelic.agent.android.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Does the BitmapFactory call it wraps. */
public final class BitmapFactoryInstrumentation {

    private BitmapFactoryInstrumentation() {}

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }
}
