/*
 * Invoking the action stores the captured text in viewState, replacing whatever text was held
 * there before.
 */
package cloud.selrazo.app.ui

import androidx.compose.runtime.MutableState
import cloud.selrazo.app.data.SavedText

internal class SelectSavedAction(
    private val text: SavedText,
    private val viewState: MutableState<SavedText?>,
) : () -> Unit {
    override fun invoke() {
        viewState.value = text
    }
}
