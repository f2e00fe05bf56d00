/*
 * Reads and writes CustomVoiceConfiguration as a JSON object with one voiceConfigurations key.
 * That key's value goes through a Moshi adapter for Map<String, String> built from a parameterized
 * type. The primary constructor is called directly, so a missing key and an explicit null both
 * give a null map.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("unused", "DEPRECATION")
class CustomVoiceConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<CustomVoiceConfiguration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("voiceConfigurations")

    /**
     * Types.newParameterizedType keeps the String key and value types, which a plain Map class
     * would lose to erasure.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "voiceConfigurations")

    override fun toString(): String {
        // 46 is the exact length of the result: 21 prefix characters, 24 for the class name and
        // one parenthesis.
        val sb = StringBuilder(46)
        sb.append("GeneratedJsonAdapter(").append("CustomVoiceConfiguration")
        sb.append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): CustomVoiceConfiguration {
        var voiceConfigurations: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If the key is repeated, the later map replaces the earlier one.
                0 -> voiceConfigurations = nullableMapOfStringStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, so an enclosing adapter resumes just after this object.
        reader.endObject()
        return CustomVoiceConfiguration(
                voiceConfigurations = voiceConfigurations)
    }

    override fun toJson(writer: JsonWriter, value: CustomVoiceConfiguration?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("voiceConfigurations")
        nullableMapOfStringStringAdapter.toJson(writer, value.voiceConfigurations)
        writer.endObject()
    }
}
