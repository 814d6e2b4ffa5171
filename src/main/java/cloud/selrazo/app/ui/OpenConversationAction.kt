/*
 * A no-argument function that asks the view model to open the conversation with this summary's id.
 */
package cloud.selrazo.app.ui

import cloud.selrazo.app.data.ConversationSummary
import cloud.selrazo.app.state.AppViewModel

internal class OpenConversationAction(
    private val model: AppViewModel,
    private val summary: ConversationSummary,
) : () -> Unit {
    override fun invoke() {
        model.openConversation(summary.id)
    }
}
