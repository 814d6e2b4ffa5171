package cloud.selrazo.app.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cloud.selrazo.app.data.Document
import cloud.selrazo.app.state.AppViewModel

// Entries of the reader's top-bar overflow menu: ask about the document, copy its citation.
internal class ReaderMenuContent(
    private val model: AppViewModel,
    private val doc: Document,
    private val context: Context,
    private val menu: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        DropdownMenuItem(
            {},
            {
                // The menu is closed before the action runs, so every tap dismisses it whatever
                // the action then does.
                menu.value = false
                model.askAbout(doc.meta)
            },
            leadingIcon = {}
        )
        DropdownMenuItem(
            {},
            {
                menu.value = false
                copyText(context, citation(doc))
                // The notice is posted only after copyText has returned, never before the copy is
                // attempted.
                model.notify("\u0646\u064f\u0633\u062e\u062a \u0627\u0644\u0625\u062d\u0627\u0644\u0629.")
            },
            leadingIcon = {}
        )
    }
}
