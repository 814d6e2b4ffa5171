/*
 * Parses a JSON object into an immutable Source value carrying a number, id, title, speaker, date
 * key, start and end integers and an excerpt.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class Source(
    val n: Int,
    val id: String,
    val title: String,
    val speaker: String,
    val dateKey: String,
    val start: Int,
    val end: Int,
    val excerpt: String,
) {
    companion object {
        /**
         * Missing or non-numeric n, start and end read as 0 through optInt.
         */
        fun from(o: JSONObject) = Source(
            n = o.optInt("n"),
            id = o.str("id"),
            title = o.str("title"),
            speaker = o.str("speaker"),
            // Falls back to `year` when date_key is blank.
            dateKey = o.str("date_key").ifBlank { o.str("year") },
            start = o.optInt("start"),
            end = o.optInt("end"),
            excerpt = o.str("excerpt"),
        )
    }
}
