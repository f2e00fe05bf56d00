// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the audio engine of a phone.
package com.counterpath.sdk;

import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.handler.SipAudioHandler;
import com.counterpath.sdk.pb.Audio;
import com.counterpath.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Codecs, devices and settings of one phone's audio. A codec's id is the hash of its RTP name.
 */
public abstract class SipAudio {
    private static final List<Conversation.AudioCodec> CODECS = Arrays.asList(
            codec("PCMU", 0, 8000, 160, 64000),
            codec("PCMA", 8, 8000, 160, 64000),
            codec("G722", 9, 16000, 320, 64000),
            codec("opus", 96, 48000, 960, 32000));

    protected final List<SipAudioHandler> handlers = new CopyOnWriteArrayList<>();
    final Map<Integer, Boolean> codecEnabled = new ConcurrentHashMap<>();
    final Map<Integer, Integer> codecPriority = new ConcurrentHashMap<>();
    volatile int audioDscp;
    protected volatile boolean micMuted;
    protected volatile int captureDevice = 1;

    public static SipAudio get(SipPhone phone) {
        return SipAudioAndroid.get(phone);
    }

    public void addHandler(SipAudioHandler handler) {
        handlers.add(handler);
    }

    public void queryCodecList() {
        List<Audio.AudioCodecInfo> codecInfo = new ArrayList<>();
        for (Conversation.AudioCodec codec : CODECS) {
            codecInfo.add(new Audio.AudioCodecInfo().setId(codec.getPlname().hashCode()).setCodecName(codec.getPlname()));
        }
        Audio.AudioEvents.AudioCodecListUpdatedEvent event = new Audio.AudioEvents.AudioCodecListUpdatedEvent().setCodecInfoList(codecInfo);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SipAudioHandler handler : handlers) {
                handler.onAudioCodecListUpdatedEvent(this, event);
            }
        });
    }

    /**
     * Reports the platform's audio devices to the handlers.
     */
    public abstract void queryDeviceList();

    /**
     * Only stores the value, and nothing in this stub reads it, so no packet gets a DSCP mark,
     * unlike the SDK, which applies it to the audio it sends.
     */
    public void SetAudioDscp(int audioDscp) {
        this.audioDscp = audioDscp;
    }

    public void setCodecEnabled(int codecId, boolean enabled) {
        codecEnabled.put(codecId, enabled);
    }

    public void setCodecPriority(int codecId, int priority) {
        codecPriority.put(codecId, priority);
    }

    /**
     * The enabled codec of highest priority, or null when none is enabled.
     */
    Conversation.AudioCodec preferredCodec() {
        Conversation.AudioCodec preferred = null;
        int preferredPriority = Integer.MIN_VALUE;
        for (Conversation.AudioCodec codec : CODECS) {
            int id = codec.getPlname().hashCode();
            int priority = codecPriority.getOrDefault(id, 0);
            if (Boolean.TRUE.equals(codecEnabled.get(id)) && priority > preferredPriority) {
                preferred = codec;
                preferredPriority = priority;
            }
        }
        return preferred;
    }

    private static Conversation.AudioCodec codec(String name, int payloadType, int frequency, int packetSize, int rate) {
        return new Conversation.AudioCodec().setPlname(name).setPltype(payloadType).setPlfreq(frequency)
                .setPacsize(packetSize).setChannels(1).setRate(rate);
    }
}
