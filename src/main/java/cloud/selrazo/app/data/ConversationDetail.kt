/*
 * Holds one opened conversation; from reads id and title and maps each object of the turns array
 * through SavedTurn.from.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

/** محادثة كاملة، تُفتح بها محادثة قديمة. */
data class ConversationDetail(
    val id: String,
    val title: String,
    val turns: List<SavedTurn>,
) {
    companion object {
        fun from(o: JSONObject) = ConversationDetail(
            id = o.str("id"),
            title = o.str("title"),
            turns = o.optJSONArray("turns").objects().map(SavedTurn::from),
        )
    }
}
