/*
 * Invoking the action passes the saved text's content and the context to copyText, then posts a
 * fixed notice through model.notify.
 */
package cloud.selrazo.app.ui

import android.content.Context
import cloud.selrazo.app.data.SavedText
import cloud.selrazo.app.state.AppViewModel

internal class CopySavedTextAction(
    private val context: Context,
    private val text: SavedText,
    private val model: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        copyText(context, text.content)
        model.notify("نُسخ النص.")
    }
}
