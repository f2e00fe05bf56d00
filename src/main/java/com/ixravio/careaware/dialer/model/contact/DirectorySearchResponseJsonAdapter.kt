/*
 * Reads and writes DirectorySearchResponse as a JSON object of four string fields. fromJson
 * matches each member name to an index in a fixed option list. It stores each value through one
 * shared string adapter and skips unknown members. toJson emits the four names in a fixed order,
 * and only a non-null value can be written.
 */
package com.ixravio.careaware.dialer.model.contact

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DirectorySearchResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<DirectorySearchResponse>() {
    /**
     * Indices 0 to 3 follow this order and must match the when branches in fromJson.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("display", "extension", "dataServerName", "sipDomain")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "display")

    /**
     * 45 is the exact length of the text: 21 + 23 + 1 characters.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("DirectorySearchResponse").append(')')
    }

    /**
     * A member absent from the input leaves its property null; for a duplicated name, the last
     * value read wins.
     */
    override fun fromJson(reader: JsonReader): DirectorySearchResponse? {
        var display: String? = null
        var extension: String? = null
        var dataServerName: String? = null
        var sipDomain: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> display = nullableStringAdapter.fromJson(reader)
                1 -> extension = nullableStringAdapter.fromJson(reader)
                2 -> dataServerName = nullableStringAdapter.fromJson(reader)
                3 -> sipDomain = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the whole value, nested or not, keeps the reader positioned at the
                    // next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DirectorySearchResponse(
                display = display,
                extension = extension,
                dataServerName = dataServerName,
                sipDomain = sipDomain
        )
    }

    override fun toJson(writer: JsonWriter, value: DirectorySearchResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties are not checked here; their output follows the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("display")
        nullableStringAdapter.toJson(writer, value.display)
        writer.name("extension")
        nullableStringAdapter.toJson(writer, value.extension)
        writer.name("dataServerName")
        nullableStringAdapter.toJson(writer, value.dataServerName)
        writer.name("sipDomain")
        nullableStringAdapter.toJson(writer, value.sipDomain)
        writer.endObject()
    }
}
