/*
 * Binds a delete callback to one conversation summary as a no-argument function that passes that
 * summary to onDelete.
 */
package cloud.selrazo.app.ui

import cloud.selrazo.app.data.ConversationSummary

internal class DeleteConversationAction(
    private val onDelete: (ConversationSummary) -> Unit,
    private val summary: ConversationSummary,
) : () -> Unit {
    override fun invoke() {
        onDelete(summary)
    }
}
