package com.ixravio.careaware.dialer.service

import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import com.ixravio.careaware.dialer.application.ConnectApplication
import com.ixravio.careaware.dialer.voice.TelecomHelper

/**
 * Telecom service class that hands the Android Telecom framework a connection for the
 * primary active call, so telephony level key inputs such as headset controls reach the app.
 */
class TelecomConnectionService : ConnectionService() {

    /**
     * Outgoing and incoming requests take the same path; the account handle and request are never
     * read.
     */
    override fun onCreateOutgoingConnection(phoneAccountHandle: PhoneAccountHandle?,
                                            request: ConnectionRequest?): TelecomConnection? {
        return establishConnection()
    }

    override fun onCreateIncomingConnection(phoneAccountHandle: PhoneAccountHandle?,
                                            request: ConnectionRequest?): TelecomConnection? {
        return establishConnection()
    }

    /**
     * Builds the connection for the primary active call, or returns null when there is none.
     */
    private fun establishConnection(): TelecomConnection? {
        val connection = ConnectApplication.getInstance().voiceManager.primaryActiveCall?.run {
            // The call keeps a reference to its connection, and audio routing is set up before
            // Telecom receives it.
            TelecomConnection(this).apply {
                // Store the Telecom Connection on to the Call object
                telecomConnection = this

                // Allow the telecom framework to manage the routing of the Connection Audio stream
                TelecomHelper.routeTelecomConnectionAudio(this)
            }
        }

        // Only return the connection if there is an active call to associate
        return connection
    }
}
