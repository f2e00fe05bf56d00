/*
 * Builds a call-ended custom event from a call's identifiers, ISO start and end times, duration,
 * voice-quality scores and current audio route, then hands it to the shared background manager.
 * That manager sends the event at once while an activity is started, or stages it until the app
 * returns to the foreground. The manager is fetched in the static initializer from the application
 * instance, so the first use of this class may start the agent.
 */
package com.ixravio.careaware.dialer.utils;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.VQStats;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Records call events through the New Relic background manager.
 */
public final class NewRelicEventHelper {

    /**
     * Set once when the class is initialised; every event goes through this shared instance.
     */
    private static final NewRelicBackgroundManager NEW_RELIC_BACKGROUND_MANAGER;
    private static final String METADATA_CALL_ID = "CALL_ID";
    private static final String METADATA_MASTER_CALL_ID = "MASTER_CALL_ID";
    private static final String EVENT_CALL_ENDED = "CALL_ENDED";

    private static final String METADATA_CALL_DURATION_SEC = "CALL_DURATION_SEC";
    private static final String METADATA_CALL_START_TIME = "CALL_START_TIME";
    private static final String AUDIO_SOURCE = "AUDIO_SOURCE";
    private static final String METADATA_CALL_END_TIME = "CALL_END_TIME";

    static {
        NEW_RELIC_BACKGROUND_MANAGER = NewRelicBackgroundManager.getInstance(ConnectApplication.getInstance());
    }

    private NewRelicEventHelper() {
        // Private constructor to prevent instantiation.
    }

    /**
     * Records the call ended event with the call metadata.
     *
     * @param call the call
     */
    public static void recordCallEndedEvent(Call call) {
        final Map<String, Object> callData = new HashMap<>();
        final Date callStartTime = call.getCallStartTime();

        callData.put(METADATA_CALL_ID, call.getCallUuid());
        callData.put(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        callData.put(METADATA_CALL_START_TIME, CommonUtils.toISODateString(callStartTime));

        final Date callEndTime = call.getCallEndTime();
        // A call with no end time yet gets neither an end time nor a duration, only its start
        // time.
        if (callEndTime != null) {
            callData.put(METADATA_CALL_END_TIME, CommonUtils.toISODateString(callEndTime));
            // toSeconds truncates: a start at 10:00:00.000 and an end at 10:01:30.900 differ by
            // 90900 ms, giving 90, not 91.
            final long duration = TimeUnit.MILLISECONDS.toSeconds(callEndTime.getTime() - callStartTime.getTime());
            callData.put(METADATA_CALL_DURATION_SEC, duration);
        }

        final VQStats vqStats = call.getVqStats();
        // The two MOS scores are added only when the call carries voice-quality stats; otherwise
        // the event has no quality keys.
        if (vqStats != null) {
            callData.put(ConnectCheckpointHelper.METADATA_VQ_STATS_MOSCQ, vqStats.getMosCq());
            callData.put(ConnectCheckpointHelper.METADATA_VQ_STATS_MOSLQ, vqStats.getMosLq());
        }

        // map the current audio device code to a readable source name
        String audioSource;
        final PeripheralManager peripheralManager = PeripheralManager.getInstance();
        // Any device other than bluetooth or the speaker is reported as "Earpiece".
        switch (peripheralManager.getCurrentAudioDevice()) {
            case PeripheralManager.AudioDevice.BLUETOOTH:
                audioSource = "Bluetooth";
                break;
            case PeripheralManager.AudioDevice.SPEAKER:
                audioSource = "Speaker";
                break;
            default:
                audioSource = "Earpiece";
        }

        callData.put(AUDIO_SOURCE, audioSource);
        // The map is passed on as is; if the app is backgrounded, it is kept in a staged list
        // until the next foreground.
        NEW_RELIC_BACKGROUND_MANAGER.recordCustomEvent(EVENT_CALL_ENDED, callData);
    }
}
