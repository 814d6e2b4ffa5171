/*
 * Reference to a child folder, built by FolderNode.from with a count.
 */
package cloud.selrazo.app.data

data class FolderRef(val path: String, val name: String, val count: Int)
