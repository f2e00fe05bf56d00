/*
 * Carries nullable app and device details plus previously used device ids, mapped to JSON through
 * Moshi.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmartDeviceProvisioningDetails(
    val appName: String?,
    val appId: String?,
    val appVersion: String?,
    val deviceName: String?,
    val osName: String?,
    val osVersion: String?,
    val lastUsedDeviceIds: List<Any>?
)
