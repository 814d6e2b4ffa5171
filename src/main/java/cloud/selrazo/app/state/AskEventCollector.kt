/*
 * Consumes a stream of named ask events and applies each one to a single bot chat message,
 * updating the view model's quota where an event carries one. The event name picks the branch, and
 * unknown names are ignored. Delta events append text, reset clears it, and done may replace it
 * with the full answer.
 */
package cloud.selrazo.app.state

import cloud.selrazo.app.data.AskEvent
import cloud.selrazo.app.data.Quota
import cloud.selrazo.app.data.Source
import cloud.selrazo.app.data.str
import kotlinx.coroutines.flow.FlowCollector

/** Folds one ask event into the bot message. */
internal class AskEventCollector(
    private val bot: ChatMessage,
    private val model: AppViewModel,
) : FlowCollector<AskEvent> {

    override suspend fun emit(event: AskEvent) {
        val data = event.data
        when (event.name) {
            "start" -> {
                // Optimistic +1 on the day's usage.
                val q = data.optJSONObject("quota")?.let(Quota.Companion::from)
                if (q != null) {
                    model.quota = q.copy(dayUsed = q.dayUsed + 1)
                }
            }
            "status" -> {
                val t = data.str("text")
                // Blank text and a repeat of the latest trail entry are skipped, so consecutive
                // duplicates collapse.
                if (t.isNotBlank() && t != bot.trail.lastOrNull()) {
                    bot.trail += t
                }
            }
            "sources" -> {
                val arr = data.optJSONArray("sources")
                // A missing array yields zero sources, and entries that are not objects are
                // dropped.
                bot.sources = (0 until (arr?.length() ?: 0))
                    .mapNotNull { arr?.optJSONObject(it) }
                    .map(Source.Companion::from)
                bot.mode = data.str("mode")
            }
            "delta" -> {
                bot.status = "streaming"
                bot.text += data.str("t")
            }
            "reset" -> {
                bot.text = ""
                bot.status = "thinking"
            }
            "done" -> {
                // An answer that is absent or explicitly null keeps the streamed text.
                if (data.has("answer") && !data.isNull("answer")) {
                    bot.text = data.str("answer")
                }
                val mode = data.str("mode")
                if (mode.isNotBlank()) {
                    bot.mode = mode
                }
                // For example, no_sources false with mode "empty" still ends as "empty".
                bot.status = if (data.optBoolean("no_sources") || bot.mode == "empty") "empty" else "done"
            }
            "error" -> {
                bot.status = "error"
                // Uses a fixed fallback message when the server's message is blank.
                bot.error = data.str("message").ifBlank { "حدث خطأ." }
                data.optJSONObject("quota")?.let { model.quota = Quota.from(it) }
            }
        }
    }
}
