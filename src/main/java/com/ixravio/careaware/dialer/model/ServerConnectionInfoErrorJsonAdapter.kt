/*
 * Converts ServerConnectionInfoError to and from a JSON object with three optional keys. fromJson
 * collects each recognised key into a local and then calls the primary constructor directly, so an
 * absent key leaves its property null. toJson writes the three keys back in a fixed order.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerConnectionInfoErrorJsonAdapter(moshi: Moshi) : JsonAdapter<ServerConnectionInfoError>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "errorCode",
        "errorDisplay",
        "errorDescription"
    )

    /**
     * The boxed Integer type lets a JSON null map to a null Int instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "errorCode"
    )
    /**
     * Shared by errorDisplay and errorDescription.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "errorDisplay"
    )

    override fun toString(): String {
        // 47 is the exact length of the result: 21 for the prefix, 25 for the class name and 1 for
        // the closing parenthesis.
        return buildString(47) {
            append("GeneratedJsonAdapter(").append("ServerConnectionInfoError").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ServerConnectionInfoError {
        var errorCode: Int? = null
        var errorDisplay: String? = null
        var errorDescription: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A duplicate key keeps its last value, and an unknown key comes back as -1 and is
            // skipped together with its value.
            when (reader.selectName(options)) {
                0 -> {
                    errorCode = nullableIntAdapter.fromJson(reader)
                }
                1 -> {
                    errorDisplay = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    errorDescription = nullableStringAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ServerConnectionInfoError(
            errorCode = errorCode,
            errorDisplay = errorDisplay,
            errorDescription = errorDescription
        )
    }

    override fun toJson(writer: JsonWriter, value: ServerConnectionInfoError?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("errorCode")
        nullableIntAdapter.toJson(writer, value.errorCode)
        writer.name("errorDisplay")
        nullableStringAdapter.toJson(writer, value.errorDisplay)
        writer.name("errorDescription")
        nullableStringAdapter.toJson(writer, value.errorDescription)
        writer.endObject()
    }
}
