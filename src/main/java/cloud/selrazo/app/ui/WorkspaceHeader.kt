/*
 * Chooses the workspace top-bar content from the open detail screen and the current tab: with no
 * screen open on the Home tab it draws the brand row, otherwise it draws a single-line title.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Screen
import cloud.selrazo.app.state.Tab

/** The brand on the Home tab, else the title of the screen or tab. */
@Composable
fun WorkspaceHeader(
    screen: Screen?,
    model: AppViewModel,
) {
    // Home shows the brand; the other views show a one-line title.
    if (screen == null && model.tab == Tab.Home) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BrandMark(size = 38)
            // The 10 dp spacer separates the 38-size brand mark from the name text.
            Spacer(Modifier.width(10.dp))
            Text(
                "نهج الولاية",
                style = MaterialTheme.typography.titleMedium,
            )
        }
    } else {
        // A null screen on a non-Home tab, or any screen not listed below, takes the label of the
        // first destination whose tab equals model.tab; first throws if none matches.
        Text(
            text = when (screen) {
                // The listed detail screens get fixed titles whatever the current tab is.
                Screen.Profile -> "ملفي الشخصي"
                Screen.Settings -> "المظهر"
                Screen.History -> "سجل البحث"
                Screen.Guide -> "دليل البحث"
                else -> destinations.first { it.tab == model.tab }.label
            },
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
