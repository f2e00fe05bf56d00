/*
 * Turns Android Telecom callbacks on a self-managed connection into voice manager actions for the
 * wrapped call. Each action callback sets initiatedFromTelecom, then forwards: answer to
 * acceptCall, reject, disconnect and abort to endCall, and hold and unhold to toggleHoldCall.
 * Answer, hold and unhold call the superclass first, while the ending paths call it last. Audio
 * state changes re-route this connection's audio through TelecomHelper.
 */
package com.ixravio.careaware.dialer.service

import android.telecom.CallAudioState
import android.telecom.Connection
import com.ixravio.careaware.dialer.application.ConnectApplication
import com.ixravio.careaware.dialer.model.Call
import com.ixravio.careaware.dialer.model.CallStatus
import com.ixravio.careaware.dialer.utils.CLog
import com.ixravio.careaware.dialer.voice.TelecomHelper
import com.ixravio.ion.log.Logger

/**
 * Telecom level connection for platform integration.
 * @property call Call associated with this [TelecomConnection]
 * @constructor Creates native telephony connection for our platform
 */
class TelecomConnection(val call: Call) : Connection() {
    // Set when an action on the call was started from the Telecom framework.
    var initiatedFromTelecom = false

    /**
     * Assigning connectionCapabilities replaces the whole bitmask, so hold is the only capability
     * advertised, and without it Telecom would not offer hold or unhold for this connection.
     */
    init {
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED)
        connectionCapabilities = Connection.CAPABILITY_HOLD
    }

    override fun onAnswer() {
        super.onAnswer()
        Logger.d(TAG, "Starting answer workflow from bluetooth headset")
        // Set before the voice manager runs, so the flag already reads true during acceptCall;
        // nothing in this class resets it.
        initiatedFromTelecom = true
        ConnectApplication.getInstance().voiceManager.acceptCall(call)
    }

    override fun onReject() {
        Logger.d(TAG, "Starting reject workflow from bluetooth headset")
        initiatedFromTelecom = true
        // Each ending path records its own status: reject gives DECLINED, disconnect
        // HANG_UP_BY_SELF and abort TERMINATED_BY_SELF.
        ConnectApplication.getInstance().voiceManager.endCall(call, CallStatus.DECLINED)
        super.onReject()
    }

    override fun onDisconnect() {
        Logger.d(TAG, "Starting disconnect workflow from bluetooth headset")
        initiatedFromTelecom = true
        ConnectApplication.getInstance().voiceManager.endCall(call, CallStatus.HANG_UP_BY_SELF)
        super.onDisconnect()
    }

    override fun onAbort() {
        Logger.d(TAG, "Starting abort workflow from bluetooth headset")
        initiatedFromTelecom = true
        ConnectApplication.getInstance().voiceManager.endCall(call, CallStatus.TERMINATED_BY_SELF)
        super.onAbort()
    }

    override fun onUnhold() {
        super.onUnhold()
        Logger.d(TAG, "Starting unhold workflow from bluetooth headset")
        initiatedFromTelecom = true
        ConnectApplication.getInstance().voiceManager.toggleHoldCall(call, false)
    }

    override fun onHold() {
        super.onHold()
        Logger.d(TAG, "Starting hold workflow from bluetooth headset")
        initiatedFromTelecom = true
        ConnectApplication.getInstance().voiceManager.toggleHoldCall(call, false)
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        CLog.d(TAG, "Telecom connection audio state change to state: $state")
        // The incoming state is only logged, because routing works from the connection itself.
        TelecomHelper.routeTelecomConnectionAudio(this)
        super.onCallAudioStateChanged(state)
    }
}
