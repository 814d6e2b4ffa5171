/*
 * Draws the delete-conversation icon, tinted with the scheme's onSurfaceVariant colour.
 */
package cloud.selrazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class DeleteIconContent(private val scheme: ColorScheme) {
    @Composable
    fun Content() {
        // The content description, Arabic for delete conversation, gives accessibility services a
        // label, because the icon shows no text.
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = "حذف المحادثة",
            tint = scheme.onSurfaceVariant,
        )
    }
}
