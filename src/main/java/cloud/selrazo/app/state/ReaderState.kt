package cloud.selrazo.app.state

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cloud.selrazo.app.data.Document
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Snippet

/**
 * The open-document state: everything about the book currently being read.
 */
class ReaderState(
    /** The opened document's id. */
    val docId: String,
    /** The opened document's title. */
    val title: String,
) {
    var doc by mutableStateOf<Document?>(null)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    // Reading view
    var mode by mutableStateOf("full")
    var query by mutableStateOf("")
    var pq by mutableStateOf<ParsedQuery>(ParsedQuery.EMPTY)
    var snippets by mutableStateOf<List<Snippet>?>(null)

    // Navigation: the focus paragraph, the jump counter and the evidence span.
    var at by mutableStateOf<Int?>(null)
    var jump by mutableIntStateOf(0)
    var evidence by mutableStateOf<IntRange?>(null)
    /**
     * This is a plain field, not Compose state, so changing it does not trigger recomposition.
     */
    var locate: String? = null

    // In-document find
    var findText by mutableStateOf("")
    var findHits by mutableStateOf<List<IntRange>>(emptyList())
    /**
     * -1 points at no hit, since the hit list starts empty.
     */
    var findIndex by mutableIntStateOf(-1)
    var showFind by mutableStateOf(false)

    /** Whether the font-size controls are shown. */
    var showFont by mutableStateOf(false)

    // Scroll position and what has already been applied to it.
    val listState = LazyListState()
    /**
     * These are plain fields, so Compose does not observe changes to them.
     */
    var textTop: Int = 0
    var textPlace: Int = -1
    /**
     * Starts at -1 so it differs from jump's initial 0, and the first jump counts as not yet
     * applied.
     */
    var appliedJump: Int = -1
    /**
     * Empty so it differs from the initial "full" mode, and the first mode counts as not yet
     * applied.
     */
    var appliedMode: String = ""
}
