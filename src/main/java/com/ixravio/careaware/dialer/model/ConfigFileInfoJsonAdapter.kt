/*
 * Converts ConfigFileInfo to and from JSON objects with Moshi, using String, Int, Boolean and
 * ServerConnectionInfo adapters taken from the Moshi instance passed to the constructor. Reading
 * walks the object once and matches each name against a fixed option table. A bit mask records
 * which of the thirteen properties were present. The result is then built through ConfigFileInfo's
 * default-argument constructor, found by reflection, so absent properties take their declared
 * defaults rather than the local placeholders. Writing emits all thirteen names in the same order
 * as the option table.
 */
package com.ixravio.careaware.dialer.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class ConfigFileInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigFileInfo>() {
    /**
     * Holds the reflective constructor once the first read has looked it up. Volatile lets other
     * threads see it. If two threads race, both look it up and either result is kept.
     */
    @Volatile
    private var constructorRef: Constructor<ConfigFileInfo>? = null

    /**
     * The position of a name in this table is the value selectName returns, and it is also the
     * mask bit and the constructor parameter position. A name added or moved here must be matched
     * in the when branches, the mask shifts and the getDeclaredConstructor argument list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceURL", "loggingURL", "clientIdentifier", "loginRetryDelay", "httpRequestTimeoutSec", "serverinfo", "recordCalls", "lossOfConnectivitySoundDisabled", "blindTransfer", "disableWifiWakeLock", "enableBluetooth", "migrationEnabled", "enableInAppUpdates")

    /**
     * One adapter serves all three nullable string properties: serviceURL, loggingURL and
     * clientIdentifier.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "serviceURL")

    /**
     * Shared by loginRetryDelay and httpRequestTimeoutSec. The read loop turns a null result into
     * an error rather than storing it.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "loginRetryDelay")

    private val nullableServerConnectionInfoAdapter: JsonAdapter<ServerConnectionInfo?> = moshi.adapter(ServerConnectionInfo::class.java, emptySet(), "serverinfo")

    /**
     * Shared by the seven flag properties, recordCalls through enableInAppUpdates.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "recordCalls")

    override fun toString(): String {
        // Capacity 36 is exactly the length of the result: 21 characters of prefix, 14 of class
        // name and one closing parenthesis.
        val sb = StringBuilder(36)
        sb.append("GeneratedJsonAdapter(").append("ConfigFileInfo")
        sb.append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ConfigFileInfo {
        // These are placeholders. A property missing from the JSON keeps its mask bit set, so the
        // constructor replaces the 0, false or null passed for it with its own default.
        var serviceURL: String? = null
        var loggingURL: String? = null
        var clientIdentifier: String? = null
        var loginRetryDelay: Int = 0
        var httpRequestTimeoutSec: Int = 0
        var serverinfo: ServerConnectionInfo? = null
        var recordCalls: Boolean = false
        var lossOfConnectivitySoundDisabled: Boolean = false
        var blindTransfer: Boolean = false
        var disableWifiWakeLock: Boolean = false
        var enableBluetooth: Boolean = false
        var migrationEnabled: Boolean = false
        var enableInAppUpdates: Boolean = false
        // A cleared bit marks a property read from JSON; set bits make the constructor use its default.
        var mask0 = -1
        // Throws if the input is not a JSON object, including a top-level JSON null.
        reader.beginObject()
        while (reader.hasNext()) {
            // If a name appears twice, the later value overwrites the earlier one and its bit is
            // simply cleared again.
            when (reader.selectName(options)) {
                // A JSON null is accepted here and still counts as present, so the bit is cleared
                // and the constructor keeps null rather than a default.
                0 -> { serviceURL = nullableStringAdapter.fromJson(reader)
                    // Example: if only serviceURL and recordCalls arrive, bits 0 and 6 are
                    // cleared, and mask0 ends as -1 with 1 and 64 removed, which is -66.
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> { loggingURL = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> { clientIdentifier = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                // Primitive properties refuse JSON null. The read fails with an error naming the
                // property instead of falling back to a default.
                3 -> { loginRetryDelay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loginRetryDelay", "loginRetryDelay", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> { httpRequestTimeoutSec = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("httpRequestTimeoutSec", "httpRequestTimeoutSec", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> { serverinfo = nullableServerConnectionInfoAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> { recordCalls = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordCalls", "recordCalls", reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> { lossOfConnectivitySoundDisabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lossOfConnectivitySoundDisabled", "lossOfConnectivitySoundDisabled", reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> { blindTransfer = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blindTransfer", "blindTransfer", reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> { disableWifiWakeLock = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("disableWifiWakeLock", "disableWifiWakeLock", reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> { enableBluetooth = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enableBluetooth", "enableBluetooth", reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> { migrationEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("migrationEnabled", "migrationEnabled", reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> { enableInAppUpdates = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enableInAppUpdates", "enableInAppUpdates", reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before construction, leaving the reader just past this object
        // for any enclosing adapter.
        reader.endObject()
        // The parameter list is the thirteen property types in declaration order, then one Int
        // mask, then the marker type. That is the shape of Kotlin's synthetic default-argument
        // constructor, and one Int holds bits for up to 32 properties.
        val localConstructor: Constructor<ConfigFileInfo> = this.constructorRef
                ?: ConfigFileInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, ServerConnectionInfo::class.java,
                        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // mask0 picks, parameter by parameter, whether the passed value or the default is used.
        // The trailing null fills the marker parameter, which only makes the signature distinct.
        return localConstructor.newInstance(
                serviceURL,
                loggingURL,
                clientIdentifier,
                loginRetryDelay,
                httpRequestTimeoutSec,
                serverinfo,
                recordCalls,
                lossOfConnectivitySoundDisabled,
                blindTransfer,
                disableWifiWakeLock,
                enableBluetooth,
                migrationEnabled,
                enableInAppUpdates,
                mask0,
                null)
    }

    override fun toJson(writer: JsonWriter, value: ConfigFileInfo?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written regardless of its value. For nullable ones a null is emitted,
        // and whether that name survives in the output depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("serviceURL")
        nullableStringAdapter.toJson(writer, value.serviceURL)
        writer.name("loggingURL")
        nullableStringAdapter.toJson(writer, value.loggingURL)
        writer.name("clientIdentifier")
        nullableStringAdapter.toJson(writer, value.clientIdentifier)
        writer.name("loginRetryDelay")
        intAdapter.toJson(writer, value.loginRetryDelay)
        writer.name("httpRequestTimeoutSec")
        intAdapter.toJson(writer, value.httpRequestTimeoutSec)
        writer.name("serverinfo")
        // The nested object is written by the ServerConnectionInfo adapter from the same Moshi
        // instance.
        nullableServerConnectionInfoAdapter.toJson(writer, value.serverinfo)
        writer.name("recordCalls")
        booleanAdapter.toJson(writer, value.recordCalls)
        writer.name("lossOfConnectivitySoundDisabled")
        booleanAdapter.toJson(writer, value.lossOfConnectivitySoundDisabled)
        writer.name("blindTransfer")
        booleanAdapter.toJson(writer, value.blindTransfer)
        writer.name("disableWifiWakeLock")
        booleanAdapter.toJson(writer, value.disableWifiWakeLock)
        writer.name("enableBluetooth")
        booleanAdapter.toJson(writer, value.enableBluetooth)
        writer.name("migrationEnabled")
        booleanAdapter.toJson(writer, value.migrationEnabled)
        writer.name("enableInAppUpdates")
        booleanAdapter.toJson(writer, value.enableInAppUpdates)
        writer.endObject()
    }
}
