package com.ixravio.careaware.dialer.utils;

import android.media.ToneGenerator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclass of {@link ToneGenerator} which allows the caller to specify a period for replaying the tone.
 * If the caller does not specify a period or sets the period to 0 or less, the behavior in this class is the 
 * same as the superclass.
 * 
 */

public class RepeatingToneGenerator extends ToneGenerator {
    /**
     * A app logging understandable TAG
     */
    private static final String TAG = RepeatingToneGenerator.class.getSimpleName();
    /**
     * A reference to a scheduled timer that will replay tone
     */
    private ScheduledFuture timer;
    /**
     * A reference to a timer service that will replay tone
     */
    private ScheduledExecutorService timerService;

    /**
     * Default Constructor
     * @see ToneGenerator for all the parameter descriptions
     * @param streamType The type of audio stream to use
     * @param volume The gain to apply to the generated tone as a percentage of the maximum volume for the stream type.
     */
    public RepeatingToneGenerator(int streamType, int volume) {
        super(streamType,volume);
    }

    /**
     * Schedules timer or starts the tone based on the value of the period
     * @param toneType Any type of tone from {@link ToneGenerator} tone types
     * @param period the time period after when tone will be replayed 
     * @param timeUnit the time unit of the time period
     * @return the result of starting the tone if the period is 0 or negative, otherwise true
     */
    public synchronized boolean startTone(final int toneType, long period, TimeUnit timeUnit) {
        CLog.d(TAG, "period: " + period);
        // With a period of 0 or less, this behaves exactly like the superclass and uses no
        // executor.
        if (period <= 0)
            return super.startTone(toneType);
        
        // A replay still scheduled is stopped first, so its executor does not go on replaying.
        stopTone();
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        timerService  = service;
        // The first tone starts immediately and then replays every period. A replay holds this
        // generator's lock and plays nothing once stopTone() has shut its executor down.
        timer = timerService.scheduleAtFixedRate(() -> {
            synchronized (this) {
                if (!service.isShutdown()) {
                    startTone(toneType);
                }
            }
        }, 0, period, timeUnit);
        return true;
    }

    @Override
    public synchronized void stopTone() {
        if (timerService != null && timer != null) {
            // A replay already running holds this lock, so it has finished by now; one still
            // waiting finds the executor shut down. super.stopTone() below then silences the
            // current tone.
            timer.cancel(false);
            timerService.shutdown();
            timer = null;
        }
        super.stopTone();
    }
}
