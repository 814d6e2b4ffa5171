/*
 * Invoking the action stores the captured text in deleteState, replacing any earlier value; this
 * class deletes nothing itself.
 */
package cloud.selrazo.app.ui

import androidx.compose.runtime.MutableState
import cloud.selrazo.app.data.SavedText

internal class DeleteSavedTextAction(
    private val text: SavedText,
    private val deleteState: MutableState<SavedText?>,
) : () -> Unit {
    override fun invoke() {
        deleteState.value = text
    }
}
