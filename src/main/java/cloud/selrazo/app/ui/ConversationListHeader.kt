/*
 * Builds the header row for the list of past conversations. The row holds a history icon, a title
 * and a back button. The back button clears showConversations on the view model.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.state.AppViewModel

internal class ConversationListHeader(
    private val scheme: ColorScheme,
    private val model: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.History, null, Modifier.size(20.dp), tint = scheme.primary)
            Spacer(Modifier.width(8.dp))
            // The title, Arabic for previous conversations, takes weight 1f so it fills the free
            // space and pushes the back button to the row's far edge.
            Text(
                "المحادثات السابقة",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The click lambda is remembered per model, so the button keeps the same instance
            // across recompositions, and a click sets showConversations to false.
            TextButton(onClick = remember(model) { { model.showConversations = false } }) {
                Text("رجوع")
            }
        }
    }
}
