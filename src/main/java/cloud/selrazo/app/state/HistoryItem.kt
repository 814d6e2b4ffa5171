package cloud.selrazo.app.state

/** عنصر في سجلّ الأسئلة الأخيرة. */
data class HistoryItem(val ask: Boolean, val text: String, val total: Int?, val time: String)
