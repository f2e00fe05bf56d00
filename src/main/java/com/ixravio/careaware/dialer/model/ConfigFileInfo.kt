/*
 * Holds service and feature settings decoded from JSON by a Moshi-generated adapter; absent keys
 * take the defaults below, mostly null, zero or false, but disableWifiWakeLock defaults true.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigFileInfo @JvmOverloads constructor(
    val serviceURL: String? = null,
    val loggingURL: String? = null,
    val clientIdentifier: String? = null,
    val loginRetryDelay: Int = 0,
    val httpRequestTimeoutSec: Int = 0,
    val serverinfo: ServerConnectionInfo? = null,
    val recordCalls: Boolean = false,
    val lossOfConnectivitySoundDisabled: Boolean = false,
    val blindTransfer: Boolean = false,
    val disableWifiWakeLock: Boolean = true,
    val enableBluetooth: Boolean = false,
    val migrationEnabled: Boolean = false,
    val enableInAppUpdates: Boolean = false
)
