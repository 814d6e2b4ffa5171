package cloud.selrazo.app.data

import org.json.JSONObject

/** بيانات وثيقة بلا نصّها. */
data class DocMeta(
    val id: String,
    val name: String,
    val title: String,
    val speaker: String,
    val dateLabel: String,
    val dateKey: String,
    val folder: String,
    val path: String,
    /** أجزاء مسار الوثيقة. */
    val parts: List<String>,
) {
    /** أجزاء المسار من دون ما يبدأ بـ«التاريخ:». */
    val pathParts get() = parts.filter { !it.startsWith("التاريخ:") }

    /** الاسم المعروض: name، أو العنوان إن كان فارغاً. */
    val shownName get() = name.ifBlank { title }

    companion object {
        /**
         * parts comes from optJSONArray, which is null when the key is absent. pathParts later
         * drops entries with the date prefix. shownName falls back to title when name is empty or
         * only whitespace.
         */
        fun from(o: JSONObject) = DocMeta(
            id = o.str("id"),
            name = o.str("name"),
            title = o.str("title"),
            speaker = o.str("speaker"),
            dateLabel = o.str("date_label"),
            dateKey = o.str("date_key"),
            folder = o.str("folder"),
            path = o.str("path"),
            parts = o.optJSONArray("parts").strings(),
        )
    }
}
