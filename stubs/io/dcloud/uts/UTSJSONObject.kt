// Stand-in for the host runtime's JSON object (io.dcloud.uts), which the host app provides and
// which can't be had here: only the members that this module calls, backed by org.json.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

open class UTSJSONObject {
    private val entries = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        entries[key] = value
    }

    fun getAny(key: String): Any? = entries[key]

    /** Strings as they are, numbers and booleans as their text; anything else is null. */
    fun getString(key: String): String? {
        val value = entries[key]
        return if (value is String || value is Number || value is Boolean) value.toString() else null
    }

    fun getJSON(key: String): UTSJSONObject? = entries[key] as? UTSJSONObject

    fun getBoolean(key: String): Boolean? = entries[key] as? Boolean

    fun getNumber(key: String): Number? = entries[key] as? Number

    fun toMap(): Map<String, Any?> = Map(LinkedHashMap(entries))

    fun toJSONString(): String = toJson(this).toString()

    /** Script-style map view: the forEach callback takes (value, key). */
    class Map<K, V>(private val entries: kotlin.collections.Map<K, V>) {
        fun forEach(callback: (value: V, key: K) -> Unit) {
            entries.forEach { (key, value) -> callback(value, key) }
        }
    }

    companion object {
        internal fun toJson(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is UTSJSONObject -> JSONObject().also { json ->
                value.entries.forEach { (key, item) -> json.put(key, toJson(item)) }
            }
            is List<*> -> JSONArray(value.map { toJson(it) })
            else -> JSONObject.wrap(value) ?: value.toString()
        }

        internal fun fromJson(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> UTSJSONObject().also { result ->
                value.keys().forEach { key -> result.set(key, fromJson(value.get(key))) }
            }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            else -> value
        }
    }
}
