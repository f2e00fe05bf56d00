/*
 * Carries an optional device with a response code and display text.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerConnectionInfoV2 (
    val device: Device?,
    val responseDisplay: String?,
    val responseCode: Int?
)
