package com.ixravio.careaware.dialer.listener;

import com.ixravio.careaware.dialer.model.Call;

/**
 * Listener class for the Voice updates
 */

public interface VoiceUpdateListener {
    /**
     * @param call - Incoming call details.
     */
    void onIncomingCall(Call call);

    /**
     * @param call This is the terminated call details.
     */
    void onCallTermination(Call call);

    /**
     * @param call Active call whose status changed
     */
    void onActiveCallStatusChange(Call call);
}
