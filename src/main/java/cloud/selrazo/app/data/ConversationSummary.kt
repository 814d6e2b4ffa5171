/*
 * Describes one listed conversation without its messages; from maps snake_case keys such as
 * updated_at onto fields.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

/** محادثة في القائمة، من دون رسائلها. */
data class ConversationSummary(
    val id: String,
    val title: String,
    val turns: Int,
    val updatedAt: String,
    val client: String,
) {
    companion object {
        /**
         * optInt gives 0 for an absent or non-numeric turns value.
         */
        fun from(o: JSONObject) = ConversationSummary(
            id = o.str("id"),
            title = o.str("title"),
            turns = o.optInt("turns"),
            updatedAt = o.str("updated_at"),
            client = o.str("client"),
        )
    }
}
