/*
 * Holds an error code with display and description texts, all optional.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerConnectionInfoError (
    val errorCode: Int?,
    val errorDisplay: String?,
    val errorDescription: String?
)
