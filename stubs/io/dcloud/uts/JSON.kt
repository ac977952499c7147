// Stand-in for the host runtime's JSON (io.dcloud.uts), which the host app provides and which
// can't be had here: parse and stringify through org.json.
package io.dcloud.uts

import org.json.JSONException
import org.json.JSONObject

object JSON {
    /** The object that the text holds, or null when the text is not a JSON object. */
    fun parseObject(text: String): UTSJSONObject? = try {
        UTSJSONObject.fromJson(JSONObject(text)) as UTSJSONObject
    } catch (e: JSONException) {
        null
    }

    fun stringify(value: Any?): String = when (val json = UTSJSONObject.toJson(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }
}
