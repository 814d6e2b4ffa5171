/*
 * Renders the assistant tab, which swaps between two views driven by AppViewModel state: the chat
 * thread with its input bar, and the earlier-conversations list toggled by showConversations.
 * Questions leave through model.ask and stopAsking. The screen reads back messages, asking, quota
 * and the optional document scope, and while asking is set, new chat, the list toggle and sending
 * are held back. Bot replies show a stage trail, the answer, any error and a collapsible list of
 * numbered sources, and Answer turns [n] markers into links. Deleting a conversation goes through
 * the local deleting slot and a confirm dialog.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.ConversationSummary
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.Source
import cloud.selrazo.app.data.arDate
import cloud.selrazo.app.data.arDateKey
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.ChatMessage

/**
 * Matches a bracketed citation of one to four digits and captures the number: "[12]" yields "12",
 * while "[12345]" or "[a]" stays plain text. The four-digit cap also keeps toInt() in Answer
 * within Int range.
 */
private val CITATION = Regex("\\[(\\d{1,4})]")

/** المساعد: سؤال يُجاب من الكتب بمصادر مرقّمة، والمحادثات السابقة. */
@Composable
fun AssistantScreen(model: AppViewModel) {
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the draft across rotation and process recreation; it is cleared only
    // when send goes through.
    var input by rememberSaveable { mutableStateOf("") }
    // Holds the conversation awaiting delete confirmation; a non-null value shows the dialog at
    // the end of this screen. It is not saved across recreation.
    var deleting by remember { mutableStateOf<ConversationSummary?>(null) }
    // This state is used only by the chat thread's LazyColumn. The scroll effect below is keyed on
    // messages.size, so it fires when a message is added or removed, not while the last reply's
    // text grows in place.
    val listState = rememberLazyListState()
    // The day's quota is fetched each time the tab opens.
    LaunchedEffect(Unit) { model.refreshQuota() }
    // A new message scrolls the thread to its end.
    LaunchedEffect(model.messages.size) { if (model.messages.isNotEmpty()) listState.animateScrollToItem(model.messages.lastIndex) }
    // Nothing is sent while an answer streams, so the draft is kept for the next question.
    val send = { if (!model.asking) { model.ask(input); input = "" } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows an empty string until refreshQuota fills model.quota; the weighted text still
            // pushes both buttons to the row's end.
            Text(model.quota?.dayLine ?: "", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = scheme.onSurfaceVariant)
            // Both header buttons are disabled while model.asking is set, so neither can be used
            // mid-answer.
            IconButton(onClick = { model.newChat() }, enabled = !model.asking) { Icon(Icons.Outlined.AddComment, "محادثة جديدة") }
            IconButton(onClick = { model.toggleConversations() }, enabled = !model.asking) { Icon(Icons.Outlined.History, "المحادثات السابقة") }
        }
        if (model.showConversations) {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The header item comes first in every state, followed by the loading, error or
                // list content.
                item { with(ConversationListHeader(scheme, model)) { Content() } }
                val list = model.conversations
                val error = model.conversationsError
                // The order of the branches matters. An error wins even if an older list is
                // loaded, null means still loading, and only a non-null empty list shows the empty
                // message. Rows are keyed by conversation id, so they keep their identity when one
                // is deleted.
                when {
                    error != null -> item { with(ConversationErrorContent(error, model)) { Content() } }
                    list == null -> item { LoadingBlock() }
                    list.isEmpty() -> item { Text("لا محادثات سابقة بعد.", style = MaterialTheme.typography.bodySmall) }
                    else -> items(list, key = { it.id }) { c ->
                        PaperCard(onClick = OpenConversationAction(model, c), cornerRadius = 14) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(c.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // Blank parts are dropped before joining. An updatedAt that
                                    // does not start with YYYY-MM-DD gives "" from arDate, which
                                    // leaves only the turn count; for example, 5 turns gives "٥ "
                                    // followed by Forms.QUESTION[2].
                                    Text(
                                        listOf(count(c.turns, Forms.QUESTION), arDate(c.updatedAt)).filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant,
                                    )
                                }
                                // DeleteConversationAction receives a lambda that stores its
                                // argument in deleting. model.deleteConversation is called only
                                // from the confirm dialog below.
                                IconButton(onClick = DeleteConversationAction({ deleting = it }, c)) { DeleteIconContent(scheme).Content() }
                            }
                        }
                    }
                }
            }
        } else {
            LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(model.messages) { m -> if (m.user) UserMessage(m) else BotMessage(m, model) }
            }
            // The input area sits under the thread, outside the LazyColumn, so it stays in view
            // while messages scroll.
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The question is asked about this one document until the chip is cleared.
                model.assistantDoc?.let { doc ->
                    InputChip(
                        selected = true, onClick = { model.assistantDoc = null },
                        label = { Text("عن «${doc.shownName}»", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = { Icon(Icons.Outlined.Close, "إلغاء الحصر", Modifier.size(16.dp)) },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field grows to at most four lines, and the keyboard's Send action runs
                    // the same guarded send lambda as the button.
                    OutlinedTextField(
                        value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                        placeholder = { Text("اسأل عن الكتب…") }, shape = fieldShape, maxLines = 4,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { send() }),
                    )
                    Spacer(Modifier.width(8.dp))
                    // While asking, the stop button replaces send; the send button itself is
                    // enabled only for a non-blank draft.
                    if (model.asking) FilledIconButton(onClick = { model.stopAsking() }) { Icon(Icons.Outlined.Stop, "إيقاف") }
                    else FilledIconButton(onClick = send, enabled = input.isNotBlank()) { Icon(Icons.AutoMirrored.Outlined.Send, "إرسال") }
                }
            }
        }
    }
    // ConfirmDialog runs onConfirm and then onDismiss, so deleteConversation is requested first
    // and clearing deleting closes the dialog afterwards. Cancelling only clears deleting.
    deleting?.let { c ->
        ConfirmDialog("حذف المحادثة؟", "ستُحذف «${c.title}» من حسابك، في البرنامج والموقع أيضاً. لا يمكن التراجع.", "حذف", true, { deleting = null }) { model.deleteConversation(c.id) }
    }
}

/**
 * Draws a question bubble capped at 320 dp wide and aligned to the layout's start edge. The scope
 * line appears only when scopeTitle is non-blank.
 */
@Composable
private fun UserMessage(m: ChatMessage) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.widthIn(max = 320.dp)) {
            Column(Modifier.padding(12.dp)) {
                if (m.scopeTitle.isNotBlank()) Text("عن «${m.scopeTitle}»", style = MaterialTheme.typography.labelSmall)
                Text(m.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Draws a bot reply card whose parts appear independently by state. A spinner shows for "thinking"
 * or "streaming", then the trail, then either the answer text or, for status "empty" with no text,
 * a no-answer notice. An error line and the sources can show alongside any of these.
 */
@Composable
private fun BotMessage(m: ChatMessage, model: AppViewModel) {
    val scheme = MaterialTheme.colorScheme
    // The sources list starts collapsed. Because the toggle is keyed on m, a message not equal to
    // the previous one gets a fresh, closed toggle.
    val sourcesOpen = remember(m) { mutableStateOf(false) }
    PaperCard(cornerRadius = 14) {
        // The stage trail, with a spinner while the answer is on its way.
        if (m.status == "thinking" || m.status == "streaming") CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        if (m.trail.isNotEmpty()) Text(m.trail.joinToString(" ← "), style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
        // Text takes precedence, so the "empty" notice shows only while no text has arrived.
        if (m.text.isNotBlank()) BotMessageAnswer(m, model).Content()
        else if (m.status == "empty") Text("لم يُعثر في الكتب على ما يجيب عن هذا السؤال.", style = MaterialTheme.typography.bodyMedium)
        m.error?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }
        if (m.sources.isNotEmpty()) {
            TextButton(onClick = { sourcesOpen.value = !sourcesOpen.value }) { with(BotSourcesButtonContent(m, sourcesOpen)) { Content() } }
            // Each numbered source opens the reader at its passage.
            if (sourcesOpen.value) m.sources.forEach { s ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { model.openSource(s) }.padding(vertical = 6.dp)) {
                    // The source number goes through arNum like the [n] links in Answer, so these
                    // labels match the citations in the text.
                    Text(arNum(s.n), color = scheme.primary, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // A blank speaker or a date key with no parts is filtered out, so no stray
                        // " · " appears; for example, a date key of "2021" alone gives "٢٠٢١".
                        val meta = listOf(s.speaker, arDateKey(s.dateKey)).filter { it.isNotBlank() }.joinToString(" · ")
                        if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
                        if (s.excerpt.isNotBlank()) Text(s.excerpt, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** The answer text; each [n] citation is a link that calls [onCite] with n. */
@Composable
fun Answer(text: String, sources: List<Source>, onCite: (Int) -> Unit) {
    val link = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold))
    Text(
        buildAnnotatedString {
            // last is the index just past the previous match. Text between matches is copied
            // verbatim, and each match is replaced by a link.
            var last = 0
            CITATION.findAll(text).forEach { match ->
                append(text, last, match.range.first)
                // Tracing "a [2] b": the match spans 2..4, so "a " is appended, then a link
                // reading "[٢]" that calls onCite(2). last becomes 5, and the tail " b" is added
                // at the end.
                val n = match.groupValues[1].toInt()
                withLink(LinkAnnotation.Clickable("cite$n", link) { onCite(n) }) { append("[${arNum(n)}]") }
                last = match.range.last + 1
            }
            // Copies the tail after the last match, or the whole text when there are no citations
            // and last is still 0.
            append(text, last, text.length)
        },
        style = MaterialTheme.typography.bodyLarge,
    )
}
