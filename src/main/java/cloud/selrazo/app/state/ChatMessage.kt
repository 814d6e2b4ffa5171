package cloud.selrazo.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import cloud.selrazo.app.data.Source

/**
 * رسالة في الدردشة. لكلّها `trail` مستقلّ لنصوص المراحل.
 * `status` يبدأ بـ "done" لرسالة المستخدم و"thinking" لغيرها.
 */
class ChatMessage(
    val user: Boolean,
    text: String = "",
    val scopeTitle: String = "",
    val docScoped: Boolean = false,
) {
    /**
     * The constructor text only seeds this observable state.
     */
    var text by mutableStateOf(text)
    var status by mutableStateOf(if (user) "done" else "thinking")
    var mode by mutableStateOf("") // للمجيب
    var error by mutableStateOf<String?>(null)
    var sources by mutableStateOf<List<Source>>(emptyList())
    /**
     * A fixed list mutated in place, so Compose sees appended stage texts without reassignment.
     */
    val trail: SnapshotStateList<String> = mutableStateListOf<String>() // نصوص مراحل حيّة
}
