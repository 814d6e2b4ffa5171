/*
 * Describes one saved passage with its source, speaker, date and position, read from JSON keys by
 * the companion factory.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

// مقطع محفوظ. إن كان docId فارغاً فلا يُفتح في مكانه.
data class SavedText(
    val id: String,
    val caseId: String?,
    val title: String,
    val content: String,
    val docId: String,
    val position: Int,
    val sourceTitle: String,
    val sourcePath: String,
    val speaker: String,
    val dateLabel: String,
    val createdAt: String,
) {
    /**
     * Opening in place needs a document id, and an id of only whitespace counts as absent.
     */
    val openable: Boolean get() = docId.isNotBlank()

    companion object {
        fun from(o: JSONObject) = SavedText(
            id = o.str("id"),
            caseId = o.str("case_id").ifBlank { null },
            title = o.str("title"),
            content = o.str("content"),
            docId = o.str("doc_id"),
            position = o.optInt("position"),
            sourceTitle = o.str("source_title"),
            sourcePath = o.str("source_path"),
            speaker = o.str("speaker"),
            dateLabel = o.str("date_label"),
            createdAt = o.str("created_at"),
        )
    }
}
