package cloud.selrazo.app.data

import java.net.HttpURLConnection
import kotlinx.coroutines.awaitCancellation

/** Tears the open connection down the instant its coroutine is cancelled. A
 *  blocking read wakes no cancellation check, so it must be disconnected from
 *  *outside*. */
internal suspend fun askGuard(connection: () -> HttpURLConnection) {
    try {
        awaitCancellation()
    } finally {
        // The lambda is read only at teardown, so the connection reopened after a 401 is the one
        // disconnected.
        runCatching { connection().disconnect() }
    }
}
