/*
 * Invoking the action stores the captured text in moveState, replacing any earlier value; this
 * class moves nothing itself.
 */
package cloud.selrazo.app.ui

import androidx.compose.runtime.MutableState
import cloud.selrazo.app.data.SavedText

internal class MoveSavedTextAction(
    private val text: SavedText,
    private val moveState: MutableState<SavedText?>,
) : () -> Unit {
    override fun invoke() {
        moveState.value = text
    }
}
