/*
 * Builds the search screen as one lazy list: the query field and its hints come first, then
 * exactly one body chosen from the view model's state. That body is a spinner, an error card, an
 * intro line, a no-hits note, or a header followed by numbered result cards and a sentinel that
 * loads further pages. All state lives in AppViewModel; the composables here only read its fields
 * and call its methods to search, filter, sort, open documents or copy names. A key built from the
 * submitted query, sort, scope and excluded folders scrolls the list back to the top whenever any
 * of them changes.
 */
package cloud.selrazo.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Query
import cloud.selrazo.app.data.SearchHit
import cloud.selrazo.app.data.SearchResult
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Screen
import cloud.selrazo.app.state.Tab

/**
 * Each pair is a sort key and its menu label, and this order is the menu order; SortLabel looks up
 * model.sort here with first, which throws NoSuchElementException if the current key is missing
 * from this list.
 */
internal val SORTS = listOf(
    "library" to "ترتيب المكتبة",
    "newest" to "الأحدث أولاً",
    "oldest" to "الأقدم أولاً",
)

@Composable
fun SearchScreen(model: AppViewModel) {
    val focus = LocalFocusManager.current
    val context = LocalContext.current
    val result = model.result
    // The list state is hoisted here so the effect below can reset the scroll position.
    val listState = rememberLazyListState()

    // مفتاح النتائج: الاستعلام + الفرز + النطاق + الاستثناءات؛
    // تغيُّره يعيد القائمة إلى أوّلها.
    val searchKey = listOf(
        model.submitted, model.sort, model.scopeFolder,
        model.excluded.joinToString("|"),
    ).joinToString("\n")
    // The last key the list was scrolled for is saved across recreation, so a restored screen
    // finds it equal to searchKey and keeps its restored scroll position. On first composition the
    // two are also equal, so no scroll happens.
    var shownKey by rememberSaveable { mutableStateOf(searchKey) }
    // The effect restarts on every key change. For example, switching the sort from "library" to
    // "newest" changes the key, so the list jumps to item 0. The excluded folders are joined in
    // their list order, so the same folders in a different order also count as a change.
    LaunchedEffect(searchKey) {
        if (searchKey != shownKey) {
            shownKey = searchKey
            listState.scrollToItem(0)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            SearchInput(model = model, focus = focus)
        }
        item { SearchHints(model) }

        // The branches are tested in this order, so an in-flight search hides any earlier error,
        // and an error hides an older result.
        if (model.searching) {
            item { SearchingIndicator() }
        } else if (model.searchError != null) {
            item { SearchErrorNote(model) }
        } else if (result == null) {
            item { NoResultsIntro(model) }
        } else if (result.hits.isEmpty()) {
            item { NoHitsNote(model, result) }
        } else {
            item { ResultsHeader(result, model, context) }

            val hits = result.hits
            // The shown number is i + 1, so the first card reads 1. Items have no explicit key, so
            // they are identified by position.
            itemsIndexed(hits) { i, hit ->
                ResultCard(model, hit, number = i + 1, pq = result.query)
            }

            // عدد النتائج التي لم تُعرض بعد
            val left = result.total - result.hits.size
            // For example, with total 120 and 50 hits loaded, left is 70 and the sentinel appears.
            // Once every hit is loaded, left is 0 and nothing is added.
            if (left > 0) {
                item { BrowseScrollSentinel(model, left) }
            }
        }
    }
}

/**
 * The first matching case wins, and folder filters are checked before any query rule. The AND hint
 * needs more than one positive term: fuzzy ["a"] plus exact ["b"] gives 2 and picks it, while a
 * single term falls through to the later cases.
 */
internal fun emptyHint(model: AppViewModel, p: ParsedQuery): String = when {
    model.excluded.isNotEmpty() || model.scopeFolder.isNotEmpty() ->
        "بعض المجلدات مستثناة أو البحث محصور في مجلد؛ أزِل التصفية لتوسيع البحث."
    p.op == "AND" && (p.fuzzy.size + p.exact.size) > 1 ->
        "يجب أن تظهر كل الكلمات في الملف نفسه. جرّب OR ليكفي ظهور إحداها."
    p.excl.isNotEmpty() ->
        "الاستبعاد يُسقط كل ملف تظهر فيه الكلمة المستبعدة."
    p.exact.isNotEmpty() ->
        "العبارة بين علامتي التنصيص تُطابَق كلمةً كاملة. جرّبها بلا علامتين لتطابق جزء الكلمة أيضاً."
    else -> "لم تظهر هذه الكلمات في أيّ ملف."
}

/** شريط التصفية: النطاق والاستثناءات والمكتبة وقائمة الفرز. */
@Composable
internal fun FilterBar(model: AppViewModel) {
    // The open flag uses plain remember, so the menu starts closed again after recreation.
    var sortOpen by remember { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // An empty scopeFolder means no scope on this screen, so the chip's click passes "" to
        // chooseScope to drop it.
        if (model.scopeFolder.isNotEmpty()) {
            InputChip(
                selected = true,
                onClick = {
                    model.chooseScope("")
                },
                label = {
                    ScopeLabel(model)
                },
                leadingIcon = {
                    Icon(Icons.Default.Folder, null, Modifier.size(16.dp))
                },
                trailingIcon = {
                    Icon(Icons.Default.Close, null, Modifier.size(16.dp))
                },
            )
        }
        if (model.excluded.isNotEmpty()) {
            InputChip(
                selected = true,
                onClick = {
                    model.checkAll("")
                },
                label = {
                    ExcludedLabel(model)
                },
                trailingIcon = {
                    Icon(Icons.Default.Close, null, Modifier.size(16.dp))
                },
            )
        }
        AssistChip(
            onClick = {
                model.go(Tab.Library)
            },
            label = {
                LibraryLabel(model)
            },
            leadingIcon = {
                Icon(Icons.Default.FilterList, null, Modifier.size(16.dp))
            },
        )
        // The Box gives the DropdownMenu an anchor, so it opens at the sort chip.
        Box(contentAlignment = Alignment.TopStart) {
            AssistChip(
                onClick = { sortOpen = true },
                label = {
                    SortLabel(model)
                },
                leadingIcon = {
                    Icon(Icons.Default.Sort, null, Modifier.size(16.dp))
                },
            )
            DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                // The menu receives the close callback so that picking a sort also dismisses it.
                SortMenu(model, { sortOpen = false })
            }
        }
    }
}

/** كيف تُفسَّر كلمات الاستعلام. */
@Composable
internal fun Explain(p: ParsedQuery) {
    // An empty parse draws nothing rather than an empty row.
    if (p.isEmpty) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (e in p.exact) Term("مطابقة تامة", "«$e»")
        // Only op "OR" gets the "or" label; any other op value labels each fuzzy term as a plain
        // word.
        for (f in p.fuzzy) Term(if (p.op == "OR") "أو" else "كلمة", f)
        for (x in p.excl) Term("استبعاد", x, true)
    }
}

/**
 * Draws one query term as a small label-and-word badge; excluded terms switch to the error
 * container colours.
 */
@Composable
private fun Term(kind: String, word: String, excl: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (excl) cs.errorContainer else cs.primaryContainer,
    ) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(kind, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(5.dp))
            Text(word, color = if (excl) cs.onErrorContainer else cs.onPrimaryContainer,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Both the card tap and the context button open the document highlighting model.submitted, the
 * query that produced these results; only the context button also passes hit.start as the
 * position. pq is the result's own parsed query, so excerpt highlighting matches what was searched
 * even after the field has been edited.
 */
@Composable
internal fun ResultCard(model: AppViewModel, hit: SearchHit, number: Int, pq: ParsedQuery) {
    val doc = hit.doc
    PaperCard(Modifier, onClick = {
        model.openDocument(doc.id, doc.shownName, highlight = model.submitted)
    }, 14) {
        // ترقيم + العنوان
        Row(verticalAlignment = Alignment.Top) {
            Text(
                arNum(number),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 3.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                doc.shownName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }

        // الوصف
        MetaLine(doc)

        // المقتطف مع إبراز المطابقات
        if (hit.excerpt.isNotBlank()) {
            // The excerpt is capped at four lines, with matches marked by highlighted against pq.
            Text(
                text = highlighted(hit.excerpt, pq),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // الإجراءات
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(
                onClick = {
                    model.openDocument(doc.id, doc.shownName, at = hit.start,
                        highlight = model.submitted)
                },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Icon(Icons.Default.Description, null, Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                Text("بالسياق")
            }
            TextButton(
                onClick = { model.askAbout(doc) },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Icon(Icons.Default.MenuBook, null, Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                Text("من الكتب؟")
            }
        }
    }
}

/** حقل البحث: زرّ البحث في لوحة المفاتيح يرسله، وزرّ المسح يعيد البحث إلى أوّله. */
@Composable
internal fun SearchInput(model: AppViewModel, focus: FocusManager) {
    // Typing only updates model.query; a search runs only from the keyboard's search action, using
    // the current text. The clear button appears while either the typed text or the submitted
    // query is non-empty, so a finished search can still be cleared after the field has been
    // emptied by hand.
    OutlinedTextField(
        value = model.query,
        onValueChange = { model.query = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("ابحث في المكتبة…") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = {
            if (model.query.isNotEmpty() || model.submitted.isNotEmpty()) {
                IconButton(onClick = { model.clearSearch() }) {
                    Icon(Icons.Default.Close, contentDescription = "مسح البحث")
                }
            }
        },
        singleLine = true,
        shape = fieldShape,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus(); model.search(model.query) }),
    )
}

/** كيف يُقرأ الاستعلام، وشريط التصفية، والطريق إلى دليل البحث. */
@Composable
internal fun SearchHints(model: AppViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The explanation parses the live text in the field, not the submitted query, so it
        // updates while the user types, before any search.
        Explain(Query.parse(model.query))
        FilterBar(model)
        TextButton(onClick = { model.push(Screen.Guide) }, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Icon(Icons.AutoMirrored.Outlined.HelpOutline, null, Modifier.size(16.dp))
            Spacer(Modifier.width(5.dp))
            Text("دليل البحث")
        }
    }
}

@Composable
internal fun SearchingIndicator() = LoadingBlock("جارٍ البحث…")

/**
 * orEmpty only satisfies the nullable type, since SearchScreen reaches this branch only when
 * searchError is non-null.
 */
@Composable
internal fun SearchErrorNote(model: AppViewModel) = ErrorCard(model.searchError.orEmpty()) { model.retrySearch() }

/** Before any search: what to type, and how much the library holds when its status is known. */
@Composable
internal fun NoResultsIntro(model: AppViewModel) {
    // With no status yet, size is empty and the sentence simply ends without a file count.
    val size = model.status?.let { " بين ${count(it.documents, Forms.FILE)}" }.orEmpty()
    Text(
        "اكتب كلمة أو عبارة ثم اضغط «بحث» في لوحة المفاتيح لتجدها$size.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun NoHitsNote(model: AppViewModel, result: SearchResult) {
    // This card is shown only when a result exists but holds no hits; the hint is chosen by
    // emptyHint from the result's parsed query.
    PaperCard {
        Text("لا نتائج", style = MaterialTheme.typography.titleMedium)
        Text(emptyHint(model, result.query), style = MaterialTheme.typography.bodyMedium)
        // The first hint blames the folder filters, so it comes with the way to remove them.
        if (model.excluded.isNotEmpty() || model.scopeFolder.isNotEmpty()) {
            TextButton(onClick = { model.clearFilters() }) { Text("إزالة التصفية") }
        }
    }
}

/** المجموع، ونسخ أسماء الملفات المطابقة كلّها. */
@Composable
internal fun ResultsHeader(result: SearchResult, model: AppViewModel, context: Context) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The count shows result.total, the whole match count, not the number of hits loaded so
        // far.
        Text(
            count(result.total, Forms.RESULT),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        TextButton(onClick = {
            model.resultNames {
                val ok = runCatching { copyText(context, it) }.isSuccess
                model.notify(if (ok) "نُسخت أسماء الملفات." else "تعذّر النسخ الآلي.")
            }
        }, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Text("نسخ الأسماء")
        }
    }
}

/** Composed only once scrolled into view; each page that lands while it is still shown asks for the next. */
@Composable
internal fun BrowseScrollSentinel(model: AppViewModel, left: Int) {
    // The effect is keyed on left, so each page that lowers left while the sentinel is still
    // composed launches another loadMore. For example, a page that brings left from 70 to 20
    // triggers the next request. Once the sentinel leaves the list, requests stop.
    LaunchedEffect(left) { model.loadMore() }
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // A failed page leaves the button, which asks again.
        if (model.loadingMore) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        else TextButton(onClick = { model.loadMore() }) { Text("المزيد: بقي " + count(left, Forms.RESULT)) }
    }
}

/**
 * Only the part after the last '/' is shown; a path with no slash is shown whole.
 */
@Composable
internal fun ScopeLabel(model: AppViewModel) =
    Text(model.scopeFolder.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
internal fun ExcludedLabel(model: AppViewModel) = Text("مستثنى: " + count(model.excluded.size, Forms.FOLDER))

/**
 * first throws NoSuchElementException if destinations has no entry for the Library tab.
 */
@Composable
internal fun LibraryLabel(model: AppViewModel) = Text(destinations.first { it.tab == Tab.Library }.label)

@Composable
internal fun SortLabel(model: AppViewModel) = Text(SORTS.first { it.first == model.sort }.second)

@Composable
internal fun SortMenu(model: AppViewModel, onClose: () -> Unit) {
    // Items follow SORTS order, and each click calls chooseSort before onClose, so the menu closes
    // only after the new sort has been chosen.
    for ((key, label) in SORTS) {
        DropdownMenuItem(text = { Text(label) }, onClick = { model.chooseSort(key); onClose() })
    }
}
