package cloud.selrazo.app.ui

import cloud.selrazo.app.data.DocMeta
import cloud.selrazo.app.data.FolderRef

// One visible row of the flattened tree.
internal sealed interface TreeRow {

    /**
     * These are data classes, so rows with the same fields compare equal.
     */
    data class Folder(
        val ref: FolderRef,
        val depth: Int,
        val open: Boolean,
        val own: Boolean,
        val parentOff: Boolean,
        val scoped: Boolean,
    ) : TreeRow

    data class Doc(
        val meta: DocMeta,
        val depth: Int,
        val off: Boolean,
    ) : TreeRow

    // Summary row for a path: how many entries it holds and how many of them are off.
    data class Bulk(
        val path: String,
        val depth: Int,
        val total: Int,
        val off: Int,
        val canCheck: Boolean,
    ) : TreeRow

    /**
     * Unlike Bulk, a Note carries text rather than counts.
     */
    data class Note(val path: String, val depth: Int, val text: String) : TreeRow
}
