/*
 * One directory search result; every field is nullable and mapped through Moshi.
 */
package com.ixravio.careaware.dialer.model.contact

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectorySearchResponse(
    val display: String?,
    val extension: String?,
    val dataServerName: String?,
    val sipDomain: String?
)
