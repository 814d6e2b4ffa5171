/*
 * Records one question and answer exchange with its sources, trail strings and error text, rebuilt
 * from a JSON object.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class SavedTurn(
    val question: String,
    val answer: String,
    val sources: List<Source>,
    val trail: List<String>,
    val error: String,
) {
    companion object {
        fun from(o: JSONObject) = SavedTurn(
            question = o.str("question"),
            answer = o.str("answer"),
            sources = o.optJSONArray("sources").objects().map { Source.from(it) },
            trail = o.optJSONArray("trail").strings(),
            error = o.str("error"),
        )
    }
}
