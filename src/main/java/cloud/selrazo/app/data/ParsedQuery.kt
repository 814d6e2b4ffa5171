/*
 * Holds a search query as exact phrases, fuzzy terms, exclusions and an operator, built from JSON
 * or as EMPTY.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class ParsedQuery(
    val exact: List<String>,
    val fuzzy: List<String>,
    val excl: List<String>,
    val op: String,              // "AND" | "OR"
) {
    /**
     * Ignores op: a query holding only an operator still counts as empty.
     */
    val isEmpty get() = exact.isEmpty() && fuzzy.isEmpty() && excl.isEmpty()

    companion object {
        val EMPTY = ParsedQuery(emptyList(), emptyList(), emptyList(), "AND")
        fun from(o: JSONObject?): ParsedQuery =
            if (o == null) EMPTY
            else ParsedQuery(
                o.optJSONArray("exact").strings(), o.optJSONArray("fuzzy").strings(), o.optJSONArray("excl").strings(),
                o.str("op").ifBlank { "AND" },
            )
    }
}
