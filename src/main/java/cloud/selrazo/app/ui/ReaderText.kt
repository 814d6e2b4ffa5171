/*
 * Builds the display string by joining paragraph texts with a blank line and records where each
 * paragraph begins in it. Offsets convert both ways by binary search over the paragraphs' start
 * fields and those recorded starts. It also turns query matches into display ranges and extracts
 * plain text from a display span.
 */
package cloud.selrazo.app.ui

import cloud.selrazo.app.data.Document
import cloud.selrazo.app.data.Paragraph
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Query
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

private const val GAP = "\n\n"

/**
 * Joins a document's paragraphs with blank lines for display and maps
 * offsets between the displayed text and the document's paragraph positions.
 */
internal class ReaderText(doc: Document) {
    private val paragraphs = doc.paragraphs
    /**
     * starts[i] is paragraph i's offset in text; for paragraphs "ab" and "cd" it holds 0 and 4.
     */
    private val starts = IntArray(paragraphs.size)
    val text: String

    init {
        val out = StringBuilder(doc.characters + paragraphs.size * GAP.length)
        paragraphs.forEachIndexed { i, paragraph ->
            if (i > 0) out.append(GAP)
            starts[i] = out.length
            out.append(paragraph.text)
        }
        text = out.toString()
    }

    /**
     * Index of the last paragraph whose start is at or before position, or 0 when position
     * precedes all; needs paragraphs sorted by start.
     */
    private fun paragraphOf(position: Int): Int {
        var lo = 0
        var hi = paragraphs.lastIndex
        var found = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (paragraphs[mid].start <= position) {
                found = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return found
    }

    fun shown(position: Int): Int {
        if (paragraphs.isEmpty()) return 0
        val i = paragraphOf(position)
        // The offset inside the paragraph is clamped, so a position past a paragraph's text maps
        // to that paragraph's displayed end.
        return starts[i] +
            (position - paragraphs[i].start).coerceIn(0, paragraphs[i].text.length)
    }

    fun shown(range: IntRange): IntRange? {
        val from = shown(range.first)
        // last + 1 makes the end exclusive; a range that collapses after mapping returns null.
        val to = shown(range.last + 1)
        return if (to > from) from until to else null
    }

    fun position(shown: Int): Int {
        if (paragraphs.isEmpty()) return 0
        var lo = 0
        var hi = starts.lastIndex
        var i = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= shown) {
                i = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        // Offsets inside a gap clamp to the earlier paragraph's end: above, 2 and 3 both map to
        // the end of "ab".
        return paragraphs[i].start +
            (shown - starts[i]).coerceIn(0, paragraphs[i].text.length)
    }

    fun marks(pq: ParsedQuery?): List<IntRange> {
        if (pq == null || (pq.exact.isEmpty() && pq.fuzzy.isEmpty())) return emptyList()
        return buildList {
            paragraphs.forEachIndexed { i, paragraph ->
                Query.highlightRanges(paragraph.text, pq).forEach {
                    // Match ranges are shifted by the paragraph's display start.
                    add(IntRange(starts[i] + it.first, starts[i] + it.last))
                }
            }
        }
    }

    /**
     * Clamping both ends turns reversed or out-of-range arguments into a short or empty string
     * instead of an exception.
     */
    fun plain(from: Int, to: Int): String {
        val a = from.coerceIn(0, text.length)
        val b = to.coerceIn(a, text.length)
        return text.substring(a, b)
            .replace(GAP, "\n")
            .trim()
    }
}
