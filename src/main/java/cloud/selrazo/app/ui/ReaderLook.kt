package cloud.selrazo.app.ui

/**
 * The reading surface's colours as ARGB ints: text, selection, hits, the
 * evidence band and find hits.
 */
data class ReaderLook(
    val text: Int,
    val selection: Int,
    val hitBg: Int,
    val hitFg: Int,
    val evidenceBg: Int,
    val findBg: Int,
)
