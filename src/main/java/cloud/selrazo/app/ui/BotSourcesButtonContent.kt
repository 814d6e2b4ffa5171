/*
 * Draws the inside of a sources toggle button: a book icon, a label with the source count, and an
 * arrow that follows the open state. The caller owns the MutableState, and this class only reads
 * it.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.state.ChatMessage

internal class BotSourcesButtonContent(
    private val message: ChatMessage,
    private val sourcesOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Icon(Icons.AutoMirrored.Outlined.MenuBook, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // The label is the Arabic word for sources followed by the count formatted by arNum in
        // parentheses, so three sources show arNum(3).
        Text("المصادر (${arNum(message.sources.size)})", style = MaterialTheme.typography.labelMedium)
        // The arrow shows ExpandLess while open and ExpandMore while closed, and reading
        // sourcesOpen.value here makes it recompose when the flag flips.
        Icon(
            if (sourcesOpen.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            null,
            Modifier.size(18.dp),
        )
    }
}
