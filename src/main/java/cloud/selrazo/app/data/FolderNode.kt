/*
 * Parses one folder listing from JSON into its path and name, its child folder references with
 * their counts and its document metadata; a missing array gives an empty list.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class FolderNode(
    val path: String,
    val name: String,
    val folders: List<FolderRef>,
    val documents: List<DocMeta>,
) {
    companion object {
        fun from(o: JSONObject): FolderNode = FolderNode(
            o.str("path"),
            o.str("name"),
            o.optJSONArray("folders").objects().map { FolderRef(it.str("path"), it.str("name"), it.optInt("count")) },
            o.optJSONArray("documents").objects().map { DocMeta.from(it) },
        )
    }
}
