/*
 * Stores a folder listing in tree, and an empty path also clears treeError.
 */
package cloud.selrazo.app.state

internal suspend fun AppViewModel.loadFolderEntry(path: String) {
    if (path.isEmpty()) {
        treeError = null
    }
    tree[path] = api.folder(path)
}
