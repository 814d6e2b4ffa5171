/*
 * Shows a bot reply through Answer, passing its text, its sources and a callback for numbered
 * source links.
 */
package cloud.selrazo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.ChatMessage

internal class BotMessageAnswer(
    private val message: ChatMessage,
    private val model: AppViewModel,
) {
    @Composable
    fun Content() {
        // The remembered lambda looks up source n for this message and calls openSource only when
        // sourceFor returns non-null.
        Answer(
            message.text,
            message.sources,
            remember(model, message) {
                { n: Int -> model.sourceFor(message, n)?.let(model::openSource) }
            },
        )
    }
}
