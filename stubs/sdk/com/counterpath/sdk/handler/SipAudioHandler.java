// Stand-in for the SIP SDK (com.counterpath.sdk, not served): audio callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.pb.Audio;

/**
 * Receives audio events on the main looper.
 */
public interface SipAudioHandler {

    void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent event);

    void onAudioDeviceListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent event);

    void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, Audio.AudioEvents.BTHeadsetStatusEvent event);

    /**
     * Ignores every event; subclasses override the ones they need.
     */
    class SipAudioHandlerAdapter implements SipAudioHandler {

        @Override
        public void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {
        }

        @Override
        public void onAudioDeviceListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {
        }

        @Override
        public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, Audio.AudioEvents.BTHeadsetStatusEvent event) {
        }
    }
}
