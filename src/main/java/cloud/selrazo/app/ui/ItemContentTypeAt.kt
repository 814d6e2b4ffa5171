/*
 * Maps a list index to a content type by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package cloud.selrazo.app.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
