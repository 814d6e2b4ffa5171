package cloud.selrazo.app.state

/** حفظ معلّق لمقطع من مستند. */
data class PendingSave(val docId: String, val position: Int, val content: String,
                       val sourceTitle: String, val speaker: String)
