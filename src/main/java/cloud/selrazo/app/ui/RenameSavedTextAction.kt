/*
 * Invoking the action stores the captured text in renameState, replacing any earlier value; this
 * class renames nothing itself.
 */
package cloud.selrazo.app.ui

import androidx.compose.runtime.MutableState
import cloud.selrazo.app.data.SavedText

internal class RenameSavedTextAction(
    private val text: SavedText,
    private val renameState: MutableState<SavedText?>,
) : () -> Unit {
    override fun invoke() {
        renameState.value = text
    }
}
