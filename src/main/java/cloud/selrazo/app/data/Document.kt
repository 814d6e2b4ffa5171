/*
 * Holds a parsed document: its metadata, its paragraphs with start offsets and its character
 * count, plus a derived word count and a lookup from a character offset to a paragraph index.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class Document(
    val meta: DocMeta,
    val paragraphs: List<Paragraph>,
    val characters: Int,
) {
    /**
     * Counts whitespace-separated tokens; the non-empty filter drops the blank token that
     * splitting text with leading whitespace produces, so " a b" counts as 2.
     */
    val words: Int = paragraphs.sumOf { p -> WHITESPACE.split(p.text).count { it.isNotEmpty() } }

    /** Index of the paragraph containing [at] (a character offset). */
    fun paragraphAt(at: Int): Int {
        var lo = 0
        var hi = paragraphs.size - 1
        var found = 0
        // Binary search for the last paragraph whose start is at most at, assuming starts ascend;
        // with starts 0, 10 and 25, at = 12 gives 1, while an empty list or an offset before the
        // first start leaves found at 0.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (paragraphs[mid].start <= at) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    companion object {
        fun from(o: JSONObject): Document = Document(
            DocMeta.from(o),
            o.optJSONArray("paragraphs").objects().map { Paragraph(it.optInt("start"), it.str("text")) },
            o.optInt("characters"),
        )
    }
}
