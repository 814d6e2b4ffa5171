/*
 * JSON helpers that let the parsers tolerate missing keys and absent arrays instead of throwing.
 */
package cloud.selrazo.app.data

import org.json.JSONArray
import org.json.JSONObject

internal val WHITESPACE = "\\s+".toRegex()

/** A missing or JSON null value becomes "". */
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Elements that are not JSON objects are skipped, so the result can be shorter than the array.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}
