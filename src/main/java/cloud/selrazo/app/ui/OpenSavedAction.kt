/*
 * Each invocation passes the captured saved text to model.openSaved; the action keeps no state
 * between calls.
 */
package cloud.selrazo.app.ui

import cloud.selrazo.app.data.SavedText
import cloud.selrazo.app.state.AppViewModel

internal class OpenSavedAction(
    private val model: AppViewModel,
    private val text: SavedText,
) : () -> Unit {
    override fun invoke() {
        model.openSaved(text)
    }
}
