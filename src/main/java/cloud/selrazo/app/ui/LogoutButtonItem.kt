/*
 * Draws a full-width outlined logout button for a lazy list item; pressing it sets a caller-owned
 * flag to true rather than logging out itself.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LogoutButtonItem(private val confirmLogout: MutableState<Boolean>) {
    @Composable
    context(scope: LazyItemScope)
    fun Content() {
        // Repeated taps just set the flag to true again, so it stays true until the owner resets
        // it.
        OutlinedButton(
            onClick = { confirmLogout.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            shape = fieldShape,
            content = { Text(text = "تسجيل الخروج") },
        )
    }
}
