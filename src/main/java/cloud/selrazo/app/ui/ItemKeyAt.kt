/*
 * Maps a list index to a key by applying key to items[index]; an out-of-range index throws.
 */
package cloud.selrazo.app.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
