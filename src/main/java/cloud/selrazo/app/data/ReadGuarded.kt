package cloud.selrazo.app.data

import org.json.JSONException

/** Maps a JSON parse failure in [block] to the unreadable-reply error. */
internal fun <T> Api.readGuarded(block: () -> T): T =
    try {
        // Only JSONException is mapped; anything else thrown by block passes through.
        block()
    } catch (e: JSONException) {
        // 200 with a body we can't read IS the unreadable reply.
        throw unreadable(200)
    }
