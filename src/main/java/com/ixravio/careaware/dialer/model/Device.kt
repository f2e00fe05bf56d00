/*
 * Describes a device whose every property is optional and defaults to null. @JvmOverloads lets
 * Java callers omit trailing arguments.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Device @JvmOverloads constructor(
    val name: String? = null,
    val contactId: String? = null,
    val extension: String? = null,
    val owningEntityName: String? = null,
    val connectionInfo: List<ConnectionInfo>? = null,
    val customVoiceConfiguration: CustomVoiceConfiguration? = null
)
