/*
 * Draws a single icon whose image and content description switch together on the dark flag.
 */
package cloud.selrazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The light/dark toggle icon, the opposite of the active theme. */
@Composable
fun ThemeToggleIcon(dark: Boolean) {
    // Both branches test the same flag, so the picture and its spoken label never disagree.
    Icon(
        imageVector = if (dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
        contentDescription = if (dark) {
            "المظهر الفاتح"
        } else {
            "المظهر الداكن"
        },
    )
}
