/*
 * Shows an error card as a lazy list item, with a retry action that calls loadConversations on the
 * view model.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cloud.selrazo.app.state.AppViewModel

internal class ConversationErrorContent(
    private val message: String,
    private val model: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        ErrorCard(message, remember(model) { { model.loadConversations() } })
    }
}
