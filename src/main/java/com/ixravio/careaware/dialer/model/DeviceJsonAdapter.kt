/*
 * Reads and writes Device as a JSON object with six keys. fromJson reads each recognised key
 * through a delegate adapter and clears that key's bit in a mask. It then builds Device through a
 * reflective constructor that takes the six values, the mask and a marker, so keys absent from the
 * input take the class's defaults. toJson writes all six keys in a fixed order with the same
 * delegates, and the constructor lookup is cached for later calls.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceJsonAdapter(moshi: Moshi) : JsonAdapter<Device>() {

    /**
     * The position of each key here is the index selectName returns, so this list must stay in
     * step with the when branches in fromJson and with the mask bits 0x0001 to 0x0020.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "contactId",
        "extension",
        "owningEntityName",
        "connectionInfo",
        "customVoiceConfiguration"
    )

    /**
     * One nullable String adapter serves all four string fields, so a JSON null gives a null value
     * rather than an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableListOfConnectionInfoAdapter: JsonAdapter<List<ConnectionInfo>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ConnectionInfo::class.java),
            emptySet(), "connectionInfo"
        )
    private val nullableCustomVoiceConfigurationAdapter: JsonAdapter<CustomVoiceConfiguration?> =
        moshi.adapter(
            CustomVoiceConfiguration::class.java,
            emptySet(), "customVoiceConfiguration"
        )

    /**
     * Volatile so that a constructor stored by one thread is seen by others; concurrent first
     * calls may each perform the lookup and store their result.
     */
    @Volatile
    private var constructorRef: Constructor<Device>? = null

    override fun toString(): String {
        // Capacity 28 is the exact length of the result: 21 for the prefix, 6 for Device and 1 for
        // the closing parenthesis.
        return buildString(28) {
            append("GeneratedJsonAdapter(").append("Device").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Device {
        var name: String? = null
        var contactId: String? = null
        var extension: String? = null
        var owningEntityName: String? = null
        var connectionInfo: List<ConnectionInfo>? = null
        var customVoiceConfiguration: CustomVoiceConfiguration? = null
        // A set bit tells the synthetic constructor to use that parameter's default value.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. A key present with a JSON null still
            // clears its bit, so Device gets null rather than its default for that parameter.
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0001.inv().toInt()
                }
                1 -> {
                    contactId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0002.inv().toInt()
                }
                2 -> {
                    extension = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0004.inv().toInt()
                }
                3 -> {
                    owningEntityName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0008.inv().toInt()
                }
                4 -> {
                    connectionInfo = nullableListOfConnectionInfoAdapter.fromJson(reader)
                    mask = mask and 0x0010.inv().toInt()
                }
                5 -> {
                    customVoiceConfiguration = nullableCustomVoiceConfigurationAdapter.fromJson(reader)
                    mask = mask and 0x0020.inv().toInt()
                }
                -1 -> {
                    // An unknown key is skipped together with its whole value, nested objects
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, input with only name and extension leaves mask = -1 & ~1 & ~4 = -6, so the
        // constructor applies defaults for the other four parameters. These parameter types must
        // match Device's declared constructor exactly, or getDeclaredConstructor throws
        // NoSuchMethodException.
        val localConstructor: Constructor<Device> = constructorRef ?: Device::class.java
            .getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                MutableList::class.java,
                CustomVoiceConfiguration::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        return localConstructor.newInstance(
            name,
            contactId,
            extension,
            owningEntityName,
            connectionInfo,
            customVoiceConfiguration,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Device?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its value is null; whether those null entries appear in
        // the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("contactId")
        nullableStringAdapter.toJson(writer, value.contactId)
        writer.name("extension")
        nullableStringAdapter.toJson(writer, value.extension)
        writer.name("owningEntityName")
        nullableStringAdapter.toJson(writer, value.owningEntityName)
        writer.name("connectionInfo")
        nullableListOfConnectionInfoAdapter.toJson(writer, value.connectionInfo)
        writer.name("customVoiceConfiguration")
        nullableCustomVoiceConfigurationAdapter.toJson(writer, value.customVoiceConfiguration)
        writer.endObject()
    }
}
