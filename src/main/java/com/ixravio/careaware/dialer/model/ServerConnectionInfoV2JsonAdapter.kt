/*
 * Converts ServerConnectionInfoV2 to and from JSON. It reads the nested device object through the
 * Device adapter that Moshi supplies, and the two response fields through String and Int
 * delegates. fromJson fills locals key by key and then calls the constructor, so absent keys leave
 * nulls. toJson writes device, responseDisplay and responseCode in that order.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerConnectionInfoV2JsonAdapter(moshi: Moshi) : JsonAdapter<ServerConnectionInfoV2>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "device",
        "responseDisplay",
        "responseCode"
    )

    /**
     * This adapter is resolved from the Moshi instance, so the nested device is parsed by
     * whichever adapter is registered for Device, including that adapter's handling of missing
     * keys.
     */
    private val nullableDeviceAdapter: JsonAdapter<Device?> =
        moshi.adapter(Device::class.java, emptySet(), "device")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "responseDisplay"
    )
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "responseCode"
    )

    override fun toString(): String {
        // 44 = 21 for the prefix + 22 for the class name + 1 for the closing parenthesis.
        return buildString(44) {
            append("GeneratedJsonAdapter(").append("ServerConnectionInfoV2").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ServerConnectionInfoV2 {
        var device: Device? = null
        var responseDisplay: String? = null
        var responseCode: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key replaces the earlier value, and any unrecognised key is skipped
            // together with its value.
            when (reader.selectName(options)) {
                0 -> {
                    device = nullableDeviceAdapter.fromJson(reader)
                }
                1 -> {
                    responseDisplay = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    responseCode = nullableIntAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ServerConnectionInfoV2(
            device = device,
            responseDisplay = responseDisplay,
            responseCode = responseCode
        )
    }

    override fun toJson(writer: JsonWriter, value: ServerConnectionInfoV2?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device")
        nullableDeviceAdapter.toJson(writer, value.device)
        writer.name("responseDisplay")
        nullableStringAdapter.toJson(writer, value.responseDisplay)
        writer.name("responseCode")
        nullableIntAdapter.toJson(writer, value.responseCode)
        writer.endObject()
    }
}
