/*
 * Groups a root count, saved cases and saved texts read from one JSON object.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class SavedState(
    val rootCount: Int,
    val cases: List<SavedCase>,
    val texts: List<SavedText>,
) {
    companion object {
        /**
         * Shared empty value with a zero count and no cases or texts.
         */
        val EMPTY = SavedState(0, emptyList(), emptyList())

        fun from(o: JSONObject) = SavedState(
            rootCount = o.optInt("root_count"),
            cases = o.optJSONArray("cases").objects().map { c ->
                SavedCase(c.str("id"), c.str("title"), c.optInt("count"))
            },
            texts = o.optJSONArray("texts").objects().map { SavedText.from(it) },
        )
    }
}
