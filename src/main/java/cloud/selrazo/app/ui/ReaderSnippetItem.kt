package cloud.selrazo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cloud.selrazo.app.data.Snippet
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.ReaderState

// One clickable, outlined card per snippet in the reader's list.
internal class ReaderSnippetItem(
    private val items: List<Snippet>,
    private val model: AppViewModel,
    private val state: ReaderState,
    private val scale: Float
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // index comes from the lazy list, so the list must be declared with items.size entries;
        // any larger count throws IndexOutOfBoundsException here.
        val snippet = items[index]
        // Tapping the card opens the snippet's document at its start chunk, passing the same fixed
        // 6 for every snippet.
        Surface(
            onClick = { model.open(snippet.docId, snippet.startChunk, 6) },
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            content = ReaderSnippetContent(snippet, state, scale)
        )
    }
}
