package cloud.selrazo.app.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

/** Opens the stream and hands it to [streamAsk] for as long as it runs. */
internal suspend fun FlowCollector<AskEvent>.askFlow(
    api: Api,
    history: List<Pair<String, String>>,
    question: String,
    docId: String?,
    conversationId: String?,
) {
    val hist = JSONArray()
    for ((role, content) in history) hist.put(JSONObject().put("role", role).put("content", content))
    // A null docId or conversationId leaves that key out of the body.
    val body = JSONObject()
        .put("question", question)
        .put("history", hist)
        .put("doc_id", docId)
        .put("conversation_id", conversationId)
    // The token is not force-refreshed here; streamAsk retries once on a 401.
    val connection = api.openAsk(body, api.token())
    // The collecting coroutine's own job lets the read loop tell a
    // caller-driven cancel from a genuine I/O failure.
    val job = coroutineContext[Job]
    // The scope lets streamAsk launch its guard, and waits for it before returning.
    coroutineScope { streamAsk(api, body, job, this@askFlow, connection) }
}
