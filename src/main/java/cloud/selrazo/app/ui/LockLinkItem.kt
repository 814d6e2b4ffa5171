/*
 * Renders one lazy-list row with a lock icon; clicking it only sets a caller-owned flag to true,
 * leaving any follow-up to code that reads that flag.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LockLinkItem (private val confirmPassword: MutableState<Boolean>) {
    @Composable
    context(scope: LazyItemScope)
    /**
     * The LazyItemScope context means this can only be called from inside a lazy list item.
     */
    fun Content() {
        LinkRow(
            icon = Icons.Outlined.Lock,
            title = "تغيير كلمة المرور",
            subtitle = "برمز يصلك على بريدك",
            onClick = { confirmPassword.value = true },
        )
    }
}
