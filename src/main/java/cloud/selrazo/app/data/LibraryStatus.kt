/*
 * Parses library indexing state and the AI flag from a status JSON object into one immutable
 * value.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class LibraryStatus(
    val ready: Boolean,
    val documents: Int,
    val chunks: Int,
    val pending: Int,
    val updatedAt: String,
    val message: String,
    val aiEnabled: Boolean,
) {
    companion object {
        fun from(o: JSONObject): LibraryStatus {
            // A missing library object is replaced by an empty one, so every field then takes its
            // false, zero or empty-string default.
            val lib = o.optJSONObject("library") ?: JSONObject()
            return LibraryStatus(
                lib.optBoolean("ready"),
                lib.optInt("documents"),
                lib.optInt("chunks"),
                lib.optInt("pending"),
                lib.str("updated_at"),
                lib.str("message"),
                o.optJSONObject("ai")?.optBoolean("enabled") ?: false,
            )
        }
    }
}
