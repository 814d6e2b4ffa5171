/*
 * Builds the home tab as one lazy column: a search field, then a single item that shows an error
 * card with retry, a loading block or the library's status card, chosen from the model's
 * statusError and status. StatusCard turns a LibraryStatus into a title, a line of counts and a
 * few optional lines that appear only when they have something to show.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.LibraryStatus
import cloud.selrazo.app.data.arDate
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel

/** البداية: حقل البحث وحال المكتبة. */
@Composable
fun HomeScreen(model: AppViewModel) {
    // The focus manager is read during composition and handed to SearchInput, which has no other
    // way to it from this file.
    val focus = LocalFocusManager.current
    val status = model.status
    val error = model.statusError
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A search from here moves to the Search tab.
        item { SearchInput(model = model, focus = focus) }
        item {
            // The error is tested first, so with both an error and an older status held, only the
            // error card and its retry show.
            when {
                error != null -> ErrorCard(error) { model.refreshStatus() }
                // A null status with no error counts as still connecting, so the loading block
                // stays until the model fills one of the two.
                status == null -> LoadingBlock("جارٍ الاتصال بالمكتبة…")
                else -> StatusCard(status)
            }
        }
    }
}

@Composable
private fun StatusCard(s: LibraryStatus) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    PaperCard {
        // ready picks only the title; the counts below show either way.
        Text(if (s.ready) "المكتبة جاهزة للبحث" else "المكتبة قيد التحضير", style = MaterialTheme.typography.titleMedium)
        Text(count(s.documents, Forms.FILE) + " · " + count(s.chunks, Forms.PASSAGE), style = MaterialTheme.typography.bodyMedium)
        // Lines with nothing to say are left out.
        if (s.pending > 0) Text("قيد الفهرسة: " + count(s.pending, Forms.FILE), color = muted, style = MaterialTheme.typography.bodySmall)
        // An empty result from arDate drops the whole line instead of printing the label with
        // nothing after it.
        val updated = arDate(s.updatedAt)
        if (updated.isNotEmpty()) Text("آخر تحديث: $updated", color = muted, style = MaterialTheme.typography.bodySmall)
        if (s.message.isNotBlank()) Text(s.message, color = muted, style = MaterialTheme.typography.bodySmall)
        // This line shows when the assistant is off, the opposite of the lines above, which show
        // when a value is present.
        if (!s.aiEnabled) Text("المساعد غير متاح الآن.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
