package cloud.selrazo.app.data

import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Reads the stream off an already opened connection, reopening it once with a
 *  refreshed token on a 401. The whole read runs under a guard watching this
 *  coroutine, so that cancelling the collector disconnects the socket instead
 *  of waiting on it. */
internal suspend fun CoroutineScope.streamAsk(
    api: Api,
    body: JSONObject,
    job: Job?,
    collector: FlowCollector<AskEvent>,
    initial: HttpURLConnection,
) {
    var connection = initial
    // The lambda reads the variable itself, so the guard follows the reassignment below.
    val guard = launch { askGuard { connection } }
    try {
        try {
            // Only one retry: a second 401 falls through to the status check below and is thrown
            // as a failure.
            if (connection.responseCode == 401) {
                connection.disconnect()
                connection = api.openAsk(body, api.token(true))
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // A missing error body yields empty text.
                val text = connection.errorStream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                throw api.failure(code, text)
            }
            var event = ""
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    // Stop reading as soon as this coroutine is cancelled.
                    currentCoroutineContext().ensureActive()
                    when {
                        // 7 and 6 are the lengths of the "event: " and "data: " prefixes.
                        line.startsWith("event: ") -> event = line.substring(7).trim()
                        // Data arriving before any event name, or not parsing as JSON, is dropped
                        // without error.
                        line.startsWith("data: ") && event.isNotEmpty() ->
                            runCatching { JSONObject(line.substring(6)) }.getOrNull()
                                ?.let { collector.emit(AskEvent(event, it)) }
                        // Blank line closes the frame — whether or not its data
                        // parsed, so a malformed frame can never leave a stale
                        // event name to attach to the next one.
                        line.isEmpty() -> event = ""
                    }
                    line = reader.readLine()
                }
            }
        } catch (e: IOException) {
            // A read blocked on the socket throws once the guard disconnects
            // it; that is a cancellation, not a failure, unless the collecting
            // job is unknown or still active.
            if (job?.isActive != false) throw api.network()
        }
    } finally {
        // Without this the guard, parked in awaitCancellation, keeps the enclosing coroutineScope
        // from ever returning.
        guard.cancel()
        connection.disconnect()
    }
}
