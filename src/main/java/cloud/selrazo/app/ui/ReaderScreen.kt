/*
 * Shows one opened document in the reader: a top bar with find, font-size and more menus, then a
 * body that lists the query's matching passages or lays out the whole text in an Android view.
 * Most of the state lives in the shared ReaderState and in AppViewModel, and these composables
 * read it and send every user action back through model calls. The mode strings "snippets" and
 * "full" choose the body. A snippet tap or a jump request gives an offset that FullText scrolls to
 * once. Scroll position is written back to the state so that a rebuilt page can restore it.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cloud.selrazo.app.data.Document
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Query
import cloud.selrazo.app.data.Snippet
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.ReaderState
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// ── Reader ─────────────────────────────────────────────────────────────

@Composable
fun ReaderTopBar(model: AppViewModel) {
    // The reader state may be null. The actions below then stay empty and the title falls back.
    val state = model.reader
    val context = LocalContext.current
    // This flag only controls whether the overflow dropdown is open, and it is local to this bar.
    var menu by remember { mutableStateOf(false) }
    // The title shows the document's shownName when a document is loaded. Only when there is no
    // document does it use the state's title, and a fixed placeholder if that is blank. A blank
    // shownName is shown as it is.
    TopAppBar(
        title = {
            Text(
                state?.doc?.meta?.shownName ?: state?.title.orEmpty().ifBlank { "قراءة النص" },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        navigationIcon = { BackButton { model.back() } },
        actions = {
            val doc = state?.doc
            if (state != null && doc != null) {
                // The find bar and the font row exclude each other. Opening one closes the other,
                // and closing one leaves the other as it was.
                IconButton({
                    state.showFind = !state.showFind
                    if (state.showFind) state.showFont = false
                }) { Icon(Icons.Rounded.Search, "بحث") }
                // This mirrors the search toggle: opening the font row hides the find bar.
                IconButton({
                    state.showFont = !state.showFont
                    if (state.showFont) state.showFind = false
                }) { Icon(Icons.Rounded.TextFields, "حجم الخط") }
                Box {
                    IconButton({ menu = true }) { Icon(Icons.Rounded.MoreVert, "مزيد") }
                    DropdownMenu(menu, { menu = false }) {
                        // Saving from the menu passes offset 0 and the whole text, with paragraphs
                        // joined by a blank line.
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Rounded.CollectionsBookmark, null, Modifier.size(20.dp)) },
                            text = { Text("حفظ في مجموعة") },
                            onClick = { menu = false; model.askSave(doc, 0, doc.paragraphs.joinToString("\n\n") { it.text }) },
                        )
                        // Copying runs inside runCatching, so a failing clipboard call turns into
                        // a failure notice instead of a crash.
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Rounded.FormatQuote, null, Modifier.size(20.dp)) },
                            text = { Text("نسخ الاستشهاد") },
                            onClick = {
                                menu = false
                                val ok = runCatching { copyText(context, citation(doc)) }.isSuccess
                                model.notify(if (ok) "نُسخ الاستشهاد." else "تعذّر النسخ الآلي.")
                            },
                        )
                        // The extra menu items get a callback that closes the dropdown.
                        ReaderMenuContent(model, doc) { menu = false }
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/**
 * Builds a one-line citation from the document's metadata and skips blank fields. For example,
 * title T, a blank speaker, date label D and path parts [a, b] give «T» — arNum(D) — a / b.
 */
private fun citation(doc: Document): String {
    val meta = doc.meta
    return buildList {
        // The title goes in guillemets, with shownName used when the title is blank.
        add("«${meta.title.ifBlank { meta.shownName }}»")
        if (meta.speaker.isNotBlank()) add(meta.speaker)
        if (meta.dateLabel.isNotBlank()) add(arNum(meta.dateLabel))
        // Path parts are added only when there are any, joined with " / ".
        meta.pathParts.takeIf { it.isNotEmpty() }?.let { add(it.joinToString(" / ")) }
    }.joinToString(" — ")
}

@Composable
fun ReaderScreen(model: AppViewModel) {
    // Without reader state nothing is drawn at all.
    val state = model.reader ?: return
    val doc = state.doc
    when {
        // An error takes precedence over everything else, and retry goes back through the model.
        state.error != null -> Column(Modifier.padding(20.dp)) {
            ErrorCard(state.error ?: "") { model.retryReader() }
        }
        // No error and no document yet means the document is still loading.
        doc == null -> Column(Modifier.padding(20.dp)) { LoadingBlock("جارٍ فتح النص…") }
        else -> ReaderBody(model, state, doc)
    }
}

@Composable
private fun ReaderBody(model: AppViewModel, state: ReaderState, doc: Document) {
    // The list state is kept in ReaderState, so the snippet list's scroll position is kept across
    // recomposition.
    val listState = state.listState
    // The mode switch is offered only when the parsed query has exact or fuzzy terms.
    val hasQuery = state.pq.exact.isNotEmpty() || state.pq.fuzzy.isNotEmpty()
    val fontScale = model.fontScale
    // This runs on each mode change. appliedMode is empty only before the first run, so opening
    // straight into snippets does not scroll. A later switch from full to snippets scrolls the
    // list back to its top.
    LaunchedEffect(state.mode) {
        val changed = state.appliedMode.isNotEmpty() && state.appliedMode != state.mode
        state.appliedMode = state.mode
        if (changed && state.mode == "snippets") listState.scrollToItem(0)
    }
    Column(Modifier.fillMaxSize()) {
        // The toolbar column appears only when it has at least one of its three parts to show.
        if (hasQuery || state.showFind || state.showFont) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The two segments share one row. itemShape(index, 2) gives each segment its start
                // or end corner shape.
                if (hasQuery) {
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        SegmentedButton(
                            selected = state.mode == "snippets",
                            onClick = { model.readerMode("snippets") },
                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                        ) { Text("مقتطفات نتيجة البحث") }
                        SegmentedButton(
                            selected = state.mode == "full",
                            onClick = { model.readerMode("full") },
                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                        ) { Text("القراءة كاملة") }
                    }
                }
                if (state.showFind) FindBar(model, state)
                if (state.showFont) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("حجم الخط", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // The minus button disables at or below 0.81 and the plus button at or
                        // above 1.99, so a scale of 0.8 or 2.0 turns off one side. The actual step
                        // size belongs to stepFont.
                        FilledTonalIconButton({ model.stepFont(-1) }, enabled = fontScale > 0.81f) { Text("−") }
                        // The label shows the scale as a rounded percentage: 1.15 becomes 115 and
                        // is passed through arNum.
                        Text(arNum((fontScale * 100).roundToInt()) + "٪", style = MaterialTheme.typography.titleSmall)
                        FilledTonalIconButton({ model.stepFont(1) }, enabled = fontScale < 1.99f) { Text("+") }
                    }
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Snippets mode is a lazy list: header, count, passages, a full-text button, then the
        // footer.
        if (state.mode == "snippets") {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
            ) {
                item { DocHead(doc) }
                val snippets = state.snippets
                // A null snippet list means the passages are still being found. An empty list
                // still shows a count line.
                if (snippets == null) item { LoadingBlock() }
                else {
                    item {
                        Text(
                            count(snippets.size, Forms.RESULT),
                            Modifier.padding(bottom = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The index drives the passage number in the kicker, and snippet.offset is
                    // where a tap or save points.
                    itemsIndexed(snippets) { index, snippet ->
                        Column(Modifier.fillMaxWidth()) {
                            // shownQuery is empty here, so SnippetRow marks the word at
                            // snippet.match instead of re-running the query. A tap on the row
                            // switches to full mode at that passage's offset.
                            SnippetRow(
                                snippet = snippet,
                                shownQuery = "",
                                fontScale = fontScale,
                                kicker = { snippetLink(index, model, state.pq, true) },
                                onClick = { model.readerMode("full", snippet.offset) },
                                onSave = { model.askSave(doc, snippet.offset, snippet.text) },
                            )
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                    // The full-text button sits in the same item as the footer, so both scroll in
                    // at the end together.
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) { TextButton({ model.readerMode("full") }) { Text("عرض القراءة كاملة") } }
                        Footer()
                    }
                }
            }
        } else {
            // A document with no paragraphs gets a plain column with the header and a notice
            // instead of the Android page.
            if (doc.paragraphs.isEmpty()) {
                Column(Modifier.weight(1f).fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
                    DocHead(doc)
                    Text("لا نص في هذه الوثيقة.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // weight(1f) lets the page take all height left under the toolbar and divider.
                FullText(model, state, doc, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

@Composable
private fun DocHead(doc: Document) {
    // The header shows speaker, title, the meta line, then word count and reading time.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (doc.meta.speaker.isNotBlank()) {
            Text(
                doc.meta.speaker,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(doc.meta.title.ifBlank { doc.meta.shownName }, style = MaterialTheme.typography.headlineSmall)
        // The speaker is already shown above, so the meta line leaves it out.
        MetaLine(doc.meta.copy(speaker = ""))
        // Minutes are words / 180, rounded, with at least 1. For example, 450 words gives 2.5,
        // which rounds to 3, and 50 words gives 0, which becomes 1.
        Text(
            count(doc.words, Forms.WORD) + " · " +
                count((doc.words / 180f).roundToInt().coerceAtLeast(1), Forms.MINUTE) + " قراءة",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun FullText(model: AppViewModel, state: ReaderState, doc: Document, modifier: Modifier) {
    // The laid-out text is rebuilt only when the document changes. Marks are recomputed when
    // either the text or the parsed query changes.
    val text = remember(doc) { ReaderText(doc) }
    val marks = remember(text, state.pq) { text.marks(state.pq) }
    val scheme = MaterialTheme.colorScheme
    val extra = LocalNahjColors.current
    // Theme colours are converted to ARGB once per scheme, because the Android view paints with
    // plain ints.
    val look = remember(scheme, extra) {
        ReaderLook(
            scheme.onBackground.toArgb(),
            scheme.primary.copy(alpha = 0.3f).toArgb(),
            extra.highlightBg.toArgb(),
            extra.highlightFg.toArgb(),
            extra.evidenceBg.toArgb(),
            extra.findBg.toArgb(),
        )
    }
    // The parent composition context lets the page compose DocHead and Footer inside the Android
    // view.
    val parent = rememberCompositionContext()
    // Evidence and the current find hit are mapped through text.shown before they reach the page.
    val evidence = state.evidence?.let { text.shown(it) }
    // A find index outside the hit list, such as -1, gives null, so no find hit is marked.
    val find = state.findHits.getOrNull(state.findIndex)?.let { text.shown(it) }
    val scale = model.fontScale
    val jump = state.jump
    val at = state.at
    // A new ReaderState or document discards the old view and runs the factory again, so restore
    // reads that state's saved position.
    key(state, doc) {
        AndroidView(
            factory = { context ->
                ReaderPage(context, parent, { DocHead(doc) }, { Footer() }).apply {
                    // Copy failures are reported through notify rather than thrown.
                    onCopy = { chosen ->
                        val ok = runCatching { copyText(context, chosen) }.isSuccess
                        model.notify(if (ok) "نُسخ النص." else "تعذّر نسخ هذا القدر من النص؛ حدّد جزءاً أقصر.")
                    }
                    // The page reports a place in its own layout, and text.position turns it into
                    // a document position for saving.
                    onSave = { place, chosen -> model.askSave(doc, text.position(place), chosen) }
                    // The saved distance and place are applied before onPlace is attached, so they
                    // are read before any report from the new page can replace them.
                    restore(state.textTop, state.textPlace)
                    // Every scroll report is written into the state, which is the position restore
                    // uses on the next rebuild.
                    onPlace = { distance, place ->
                        state.textTop = distance
                        state.textPlace = place
                    }
                }
            },
            modifier = modifier,
            update = { page ->
                page.show(text, marks, evidence, find, scale, look)
                // Jump only once per request; the page reports back when it has scrolled there.
                if (at != null && state.appliedJump != jump) {
                    // The jump and its target are read during composition, so the update sees the
                    // current request. appliedJump is set only from the page's callback after the
                    // scroll, so a pending jump is retried on the next update until then.
                    page.reveal(text.shown(at)) { state.appliedJump = jump }
                }
            },
        )
    }
}

@Composable
private fun FindBar(model: AppViewModel, state: ReaderState) {
    // The focus manager is used only to hide the keyboard when search is pressed.
    val focus = LocalFocusManager.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Every edit goes to model.find, and the clear icon is simply find with an empty string.
        OutlinedTextField(
            value = state.findText,
            onValueChange = { model.find(it) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("ابحث في النص") },
            trailingIcon = {
                if (state.findText.isNotEmpty()) {
                    IconButton({ model.find("") }) { Icon(Icons.Rounded.Close, "مسح") }
                }
            },
            supportingText = {
                if (state.findText.isNotBlank()) {
                    // A blank query shows no status line. No hits shows the none message. A
                    // current index shows position of total, so index 2 of 7 hits reads 3 of 7.
                    // Otherwise it shows a plain count of results.
                    Text(
                        when {
                            state.findHits.isEmpty() -> "لا يوجد"
                            state.findIndex >= 0 -> arNum(state.findIndex + 1) + " من " + arNum(state.findHits.size)
                            else -> count(state.findHits.size, Forms.RESULT)
                        }
                    )
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focus.clearFocus()
                model.findStep(1)
            }),
            singleLine = true,
            shape = fieldShape,
        )
        // Both arrows are disabled while there are no hits. The keyboard's search action steps
        // forward after clearing focus.
        IconButton({ model.findStep(-1) }, enabled = state.findHits.isNotEmpty()) {
            Icon(Icons.Rounded.KeyboardArrowUp, "السابق")
        }
        IconButton({ model.findStep(1) }, enabled = state.findHits.isNotEmpty()) {
            Icon(Icons.Rounded.KeyboardArrowDown, "التالي")
        }
    }
}

/** One passage of the snippets view: its kicker and a save button, then the text; a tap opens the full text there. */
@Composable
private fun SnippetRow(
    snippet: Snippet,
    shownQuery: String,
    fontScale: Float,
    kicker: @Composable () -> Unit,
    onClick: () -> Unit,
    onSave: () -> Unit,
) {
    // The extra colours supply the mark style for the matched word.
    val extra = LocalNahjColors.current
    val body = MaterialTheme.typography.bodyLarge
    // With no query to show, the word at match is marked; a match of -1 marks nothing.
    val text = if (shownQuery.isNotBlank()) highlighted(snippet.text, Query.parse(shownQuery)) else buildAnnotatedString {
        append(snippet.text)
        // The mark runs from match up to the next space or newline, or to the end of the text. In
        // "abc def", match 4 marks "def" and match 0 marks "abc". A match past the end marks
        // nothing.
        if (snippet.match in snippet.text.indices) {
            val end = snippet.text.indexOfAny(charArrayOf(' ', '\n'), snippet.match).let { if (it < 0) snippet.text.length else it }
            addStyle(SpanStyle(background = extra.highlightBg, color = extra.highlightFg), snippet.match, end)
        }
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { kicker() }
            IconButton(onSave) { Icon(Icons.Rounded.CollectionsBookmark, "حفظ", Modifier.size(20.dp)) }
        }
        // Line height is scaled together with font size, so the line spacing stays in proportion
        // as the text grows.
        Text(text, fontSize = body.fontSize * fontScale, lineHeight = body.lineHeight * fontScale, style = body)
    }
}

/** The passage's number; with [link] set, a tap on it opens the full text at the passage. */
@Composable
private fun snippetLink(index: Int, model: AppViewModel, pq: ParsedQuery, link: Boolean) {
    // The offset is looked up again from the model's current snippets by index. When it is
    // missing, or link is false, the label is not clickable.
    val at = model.reader?.snippets?.getOrNull(index)?.offset
    // The label shows the 1-based passage number formatted with arNum.
    Text(
        "المقطع ${arNum(index + 1)}",
        if (link && at != null) Modifier.clickable { model.readerMode("full", at) } else Modifier,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}
