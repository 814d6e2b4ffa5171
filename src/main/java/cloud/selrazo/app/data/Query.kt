/*
 * Turns raw query text into a ParsedQuery and maps its terms onto text positions. highlightRanges
 * returns sorted, non-overlapping ranges within one string. findAll and locate work over a
 * Document's paragraphs and return document-wide offsets built from each paragraph's start. locate
 * leaves the choice among several matches to findNearest, which favours the one nearest a given
 * offset.
 */
package cloud.selrazo.app.data

import kotlin.math.abs
import kotlin.math.min

/**
 * Query/content helpers: tokenizes the user's query and finds highlight
 * and occurrence ranges in loaded document text.
 */
object Query {

    // ---------- Client-side query parsing ----------

    private const val EDGE = ".,;:!؟»«()[]{}'\"-_"

    private fun isEdge(ch: Char) = ch.isWhitespace() || EDGE.contains(ch)

    fun parse(raw: String): ParsedQuery {
        val exact = LinkedHashSet<String>()
        val fuzzyL = LinkedHashSet<String>()
        val excl = LinkedHashSet<String>()
        var op = "AND"
        val s = raw
        var i = 0
        // Scans left to right: a quote opens a phrase, anything else runs to the next whitespace,
        // so "foo bar" -baz or qux gives exact [foo bar], excl [baz], fuzzy [qux], op OR.
        while (i < s.length) {
            if (s[i].isWhitespace()) { i++; continue }
            if (s[i] == '"') {
                // An unclosed quote takes the rest of the string as the phrase.
                val end = s.indexOf('"', i + 1).let { if (it == -1) s.length else it }
                val phrase = s.substring(i + 1, end).trim()
                if (phrase.isNotEmpty()) exact.add(phrase.lowercase())
                i = end + 1; continue
            }
            val start = i
            while (i < s.length && !s[i].isWhitespace()) i++
            val token = s.substring(start, i).trim()
            val U = token.uppercase()
            when {
                // Matched case-insensitively; a later operator overrides an earlier one, and
                // operator words never become terms.
                U == "AND" || U == "OR" -> op = U
                token.startsWith("-") -> {
                    val ex = token.substring(1).trim().lowercase()
                    if (ex.isNotEmpty()) excl.add(ex)
                }
                else -> fuzzyL.add(token.lowercase())
            }
        }
        return ParsedQuery(exact.toList(), fuzzyL.toList(), excl.toList(), op)
    }

    /**
     * Non-overlapping highlight ranges of the query's keywords in [text];
     * exact phrases must touch a whitespace or punctuation edge on at least one side.
     */
    fun highlightRanges(text: String, pq: ParsedQuery?): List<IntRange> {
        if (pq == null || text.isEmpty()) return emptyList()
        val keywords = (pq.exact + pq.fuzzy).filter { it.isNotEmpty() }
        if (keywords.isEmpty()) return emptyList()
        val lower = text.lowercase()
        // Lowercasing can change length for some characters, which would shift indices in lower
        // away from text.
        if (lower.length != text.length) return emptyList()   // index alignment guard
        val taken = mutableListOf<IntRange>()
        fun overlaps(r: IntRange) = taken.any { r.first < it.last + 1 && r.last + 1 > it.first }
        // Longer keywords go first so they claim their span before shorter keywords inside them;
        // later overlapping matches are skipped.
        for (kw in keywords.sortedByDescending { it.length }) {
            val lk = kw.lowercase()
            var idx = lower.indexOf(lk)
            while (idx != -1) {
                val r = idx until (idx + lk.length)
                val needsBoundary = kw in pq.exact
                // Text ends count as spaces, so a phrase at the very start or end of text passes
                // the boundary rule.
                val before = if (idx > 0) text[idx - 1] else ' '
                val after = if (idx + lk.length < text.length) text[idx + lk.length] else ' '
                if (!needsBoundary || (isEdge(before) || isEdge(after))) {
                    if (!overlaps(r)) taken.add(r)
                }
                idx = lower.indexOf(lk, idx + 1)
            }
        }
        return taken.sortedBy { it.first }
    }

    // ---------- Concordance & cross-refs ----------

    /** Every whole-document occurrence range of [needle] (trimmed, case-insensitive). */
    fun findAll(doc: Document, needle: String): List<IntRange> {
        val lq = needle.trim().lowercase()
        if (lq.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        for (p in doc.paragraphs) {
            val lt = p.text.lowercase()
            // Skipped paragraphs avoid misaligned offsets; matches may overlap, so "aa" in "aaa"
            // yields two ranges.
            if (lt.length != p.text.length) continue
            var i = lt.indexOf(lq)
            while (i != -1) { out.add((p.start + i) until (p.start + i + lq.length)); i = lt.indexOf(lq, i + 1) }
        }
        return out
    }

    /**
     * Cross-ref locator: the document range of [content] within [doc],
     * resolved against whitespace-normalized paragraph text, choosing the
     * match nearest [near]. Returns null when not found.
     */
    fun locate(doc: Document, content: String, near: Int = 0): IntRange? {
        // flat holds all paragraphs with whitespace runs collapsed to one space, and map[k] is the
        // document offset of flat[k], so both grow together.
        val flat = StringBuilder()
        val map = mutableListOf<Int>()
        var prevSpace = true
        for (p in doc.paragraphs) {
            for (i in 0 until p.text.length) {
                val c = p.text[i]
                if (c.isWhitespace()) {
                    if (!prevSpace) { flat.append(' '); map.add(p.start + i); prevSpace = true }
                } else {
                    flat.append(c); map.add(p.start + i); prevSpace = false
                }
            }
            // Each paragraph end adds one space mapped to its end offset, so content spanning
            // paragraphs can still match.
            if (!prevSpace) { flat.append(' '); map.add(p.start + p.text.length); prevSpace = true }
        }
        val needle = content.replace(Regex("\\s+"), " ").trim()
        if (needle.isEmpty() || map.isEmpty()) return null

        var idx = findNearest(flat, map, near, needle)
        var length = needle.length
        // Long contents: match a start-slice.
        if (idx < 0 && needle.length > 80) {
            idx = findNearest(flat, map, near, needle.take(80))
            length = min(needle.length, flat.length - idx)
        }
        if (idx < 0) return null
        // Example: flat "ab cd" with map [0,1,2,3,4] and needle "b c" gives idx 1, last 3, range 1
        // until 4.
        val last = min(idx + length - 1, map.size - 1)
        return map[idx] until (map[last] + 1)
    }

    private fun findNearest(flat: StringBuilder, map: MutableList<Int>, near: Int, n: String): Int {
        var best = -1
        var i = flat.indexOf(n)
        while (i != -1) {
            // Strict comparison keeps the earlier match when two are equally far from near.
            if (best < 0 || abs(map[i] - near) < abs(map[best] - near)) best = i
            i = flat.indexOf(n, i + 1)
        }
        return best
    }
}
