// Stand-in for the host IDE's API: settings keys and their values.
package fleet.common.settings

import fleet.api.FileAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

class SettingsKey<T>(val key: String, val default: T, val serializer: KSerializer<T>)

inline fun <reified T> SettingsKey(key: String, default: T): SettingsKey<T> = SettingsKey(key, default, serializer<T>())

/** Values the host's start set, by key name (e.g. read from a JSON settings file). */
val hostSettings: MutableMap<String, JsonElement> = ConcurrentHashMap()

fun <T> querySettingsKey(key: SettingsKey<T>, fileAddress: FileAddress): T =
  hostSettings[key.key]?.let { Json.decodeFromJsonElement(key.serializer, it) } ?: key.default
