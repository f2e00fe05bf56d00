/*
 * Converts SmartDeviceProvisioningDetails to and from a JSON object with Moshi. fromJson reads
 * members in any order and maps each name to an index in a fixed option list. It then passes the
 * value to one of two shared adapters, one for the six strings and one for the id list, and skips
 * unknown members. toJson writes all seven names in a fixed order and accepts only a non-null
 * value.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SmartDeviceProvisioningDetailsJsonAdapter(moshi: Moshi) :
    JsonAdapter<SmartDeviceProvisioningDetails>() {
    /**
     * The order here fixes the indices that selectName returns and that the when branches in
     * fromJson rely on, so reordering names without renumbering the branches would assign values
     * to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appName", "appId", "appVersion",
            "deviceName", "osName", "osVersion", "lastUsedDeviceIds")

    /**
     * One string adapter serves all six string fields; the trailing name is the field label Moshi
     * uses when reporting errors.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "appName")

    /**
     * Elements are typed as Any, so list items come back as Moshi's default types for the JSON
     * values, such as String, Double, List or Map.
     */
    private val nullableListOfAnyAdapter: JsonAdapter<List<Any>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(),
        "lastUsedDeviceIds")

    /**
     * 52 is the exact length of the built text: 21 + 30 + 1 characters.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("SmartDeviceProvisioningDetails").append(')')
    }

    /**
     * A key missing from the input leaves its local at null, so an absent field and an explicit
     * JSON null both give a null property; a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): SmartDeviceProvisioningDetails? {
        var appName: String? = null
        var appId: String? = null
        var appVersion: String? = null
        var deviceName: String? = null
        var osName: String? = null
        var osVersion: String? = null
        var lastUsedDeviceIds: List<Any>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of the matched option, or -1 when the name is not in
            // the list.
            when (reader.selectName(options)) {
                0 -> appName = nullableStringAdapter.fromJson(reader)
                1 -> appId = nullableStringAdapter.fromJson(reader)
                2 -> appVersion = nullableStringAdapter.fromJson(reader)
                3 -> deviceName = nullableStringAdapter.fromJson(reader)
                4 -> osName = nullableStringAdapter.fromJson(reader)
                5 -> osVersion = nullableStringAdapter.fromJson(reader)
                6 -> lastUsedDeviceIds = nullableListOfAnyAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards nested objects or arrays whole, which keeps the reader
                    // aligned on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SmartDeviceProvisioningDetails(
                appName = appName,
                appId = appId,
                appVersion = appVersion,
                deviceName = deviceName,
                osName = osName,
                osVersion = osVersion,
                lastUsedDeviceIds = lastUsedDeviceIds
        )
    }

    override fun toJson(writer: JsonWriter, value: SmartDeviceProvisioningDetails?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in this fixed order; whether null values appear in the output depends
        // on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("appName")
        nullableStringAdapter.toJson(writer, value.appName)
        writer.name("appId")
        nullableStringAdapter.toJson(writer, value.appId)
        writer.name("appVersion")
        nullableStringAdapter.toJson(writer, value.appVersion)
        writer.name("deviceName")
        nullableStringAdapter.toJson(writer, value.deviceName)
        writer.name("osName")
        nullableStringAdapter.toJson(writer, value.osName)
        writer.name("osVersion")
        nullableStringAdapter.toJson(writer, value.osVersion)
        writer.name("lastUsedDeviceIds")
        nullableListOfAnyAdapter.toJson(writer, value.lastUsedDeviceIds)
        writer.endObject()
    }
}
