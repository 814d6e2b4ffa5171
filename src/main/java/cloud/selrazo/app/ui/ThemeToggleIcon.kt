package cloud.selrazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icône du bascule clair/sombre, inversée selon le thème actif. */
@Composable
fun ThemeToggleIcon(dark: Boolean) {
    // The icon and description name the theme a tap switches to: dark mode shows LightMode.
    Icon(
        imageVector = if (dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
        contentDescription = if (dark) {
            "المظهر الفاتح"
        } else {
            "المظهر الداكن"
        },
    )
}
