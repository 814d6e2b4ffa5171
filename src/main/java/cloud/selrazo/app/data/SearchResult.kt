package cloud.selrazo.app.data

import org.json.JSONObject

/** صفحة من نتائج البحث: total للعدد كلّه، وhits لهذه الصفحة، وquery تحليل الخادم للاستعلام. */
data class SearchResult(
    val total: Int,
    val hits: List<SearchHit>,
    val query: ParsedQuery,
) {
    companion object {
        fun from(o: JSONObject) = SearchResult(
            total = o.optInt("total"),
            hits = o.optJSONArray("hits").objects().map { SearchHit.from(it) },
            query = ParsedQuery.from(o.optJSONObject("query")),
        )
    }
}

/** نتيجة واحدة: الوثيقة، ومقتطف المطابقة، وموضعه في نصّ الوثيقة. */
data class SearchHit(
    val doc: DocMeta,
    val excerpt: String,
    val start: Int,
) {
    companion object {
        /** The document comes nested under "doc"; a flat hit is read as its own DocMeta. */
        fun from(o: JSONObject) = SearchHit(
            doc = DocMeta.from(o.optJSONObject("doc") ?: o),
            excerpt = o.str("excerpt"),
            start = o.optInt("start"),
        )
    }
}
