package cloud.selrazo.app.ui

/**
 * Maps a list index to its item's content type. The index must lie within items' bounds.
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
