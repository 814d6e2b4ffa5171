package cloud.selrazo.app.data

import org.json.JSONObject

// قراءة جسم الردّ إلى JSON؛ الفارغ كائن فارغ، والتالف يُرمى بدله unreadable بحالة الردّ.
internal suspend fun Api.parseSendBody(text: String, status: Int): JSONObject = if (text.isBlank()) {
    JSONObject()
} else {
    // Any JSON parse failure is replaced by the exception from unreadable(status), so the parser's
    // own error is dropped.
    runCatching { JSONObject(text) }.getOrElse { throw unreadable(status) }
}
