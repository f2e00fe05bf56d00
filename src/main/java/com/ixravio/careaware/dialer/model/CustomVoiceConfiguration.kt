/*
 * Wraps an optional string-to-string map that Moshi reads and writes as JSON.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CustomVoiceConfiguration(
    val voiceConfigurations: Map<String, String>?
)
