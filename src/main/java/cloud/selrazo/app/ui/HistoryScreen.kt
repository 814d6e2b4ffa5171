/*
 * Lists the model's history entries, searches and questions alike, in the order model.history
 * gives them, and lets a tap replay one. Each row picks its icon, description and action from
 * h.ask: questions switch to the assistant tab and are asked again, while searches go back through
 * model.search. An empty history shows only a notice; otherwise a header row offers clearHistory.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.HistoryItem
import cloud.selrazo.app.state.Tab

/** سجل البحث: البحوث والأسئلة الأخيرة، والنقر يعيد تشغيلها. */
@Composable
fun HistoryScreen(model: AppViewModel) {
    // One lazy list holds both the header and the rows, so the clear button scrolls away with the
    // entries.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no entries only this notice is shown, so the clear button never appears on an empty
        // history.
        if (model.history.isEmpty()) {
            item { Text("لا شيء في السجل بعد.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "الأحدث أولاً",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    TextButton(onClick = { model.clearHistory() }) { Text("مسح السجل") }
                }
            }
            // Rows have no key, so each one is tied to its position in model.history.
            items(model.history) { h -> HistoryRow(model, h) }
        }
    }
}

/**
 * The tab switch comes first, then model.ask(h.text). This path leaves AssistantScreen's draft
 * untouched, so anything typed there stays.
 */
@Composable
private fun HistoryRow(model: AppViewModel, h: HistoryItem) {
    // A question is asked again on the assistant tab; a search runs again on the search tab.
    PaperCard(onClick = {
        if (h.ask) { model.go(Tab.Assistant); model.ask(h.text) } else model.search(h.text)
    }, cornerRadius = 14) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its content description both follow h.ask, so screen readers can also
            // tell questions from searches.
            Icon(
                if (h.ask) Icons.Outlined.QuestionAnswer else Icons.Outlined.Search,
                contentDescription = if (h.ask) "سؤال" else "بحث",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            // listOfNotNull drops a null total instead of leaving an empty part. With a total of 3
            // the line is count(3, Forms.RESULT) followed by arNum(h.time), where the count reads
            // "٣ " followed by Forms.RESULT[2].
            Column(Modifier.weight(1f)) {
                Text(h.text, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                // The total is kept for searches only.
                Text(
                    listOfNotNull(h.total?.let { count(it, Forms.RESULT) }, arNum(h.time)).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
