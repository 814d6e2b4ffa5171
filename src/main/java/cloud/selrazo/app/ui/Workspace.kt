/*
 * Fills the main frame's three slots from one nullable Screen and the model's tab: top-bar
 * actions, bottom-bar items and the body. A null screen means no pushed screen is open, so the
 * body shows the selected tab and the top bar adds history and profile buttons; a pushed screen
 * replaces the tab's body and hides those two. All navigation goes back through the model: push
 * for screens, go for tabs and chooseTheme for the light/dark mode.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Screen
import cloud.selrazo.app.state.Tab

/** Top-bar actions: history and profile on the tabs, and the light/dark toggle everywhere. */
@Composable
fun RowScope.WorkspaceActions(
    screen: Screen?,
    model: AppViewModel,
    dark: Boolean,
) {
    // History and Profile can be pushed from here only while a tab is showing, so this bar never
    // stacks them on top of another pushed screen.
    if (screen == null) {
        IconButton(onClick = { model.push(Screen.History) }) { Icon(Icons.Outlined.History, "السجل") }
        IconButton(onClick = { model.push(Screen.Profile) }) { Icon(Icons.Outlined.AccountCircle, "الملف الشخصي") }
    }
    // A tap switches to the theme the icon names.
    IconButton(onClick = { model.chooseTheme(if (dark) "light" else "dark") }) { ThemeToggleIcon(dark) }
}

/** The bottom bar: one item per destination. */
@Composable
fun RowScope.WorkspaceNavItems(model: AppViewModel) {
    // Each destination gives a tab, an icon and a label; selection follows model.tab alone, so a
    // tab's item stays selected while a pushed screen covers its body.
    destinations.forEach {
        NavigationBarItem(
            selected = model.tab == it.tab,
            onClick = { model.go(it.tab) },
            icon = { Icon(it.icon, null) },
            label = { Text(it.label) },
        )
    }
}

/** The open screen, or else the selected tab. */
@Composable
fun WorkspaceContent(
    screen: Screen?,
    model: AppViewModel,
) {
    // Every Screen value has its own body here; the tab is consulted only when no screen is open.
    when (screen) {
        Screen.Reader -> ReaderScreen(model)
        Screen.Profile -> ProfileScreen(model)
        Screen.Settings -> SettingsScreen(model)
        Screen.History -> HistoryScreen(model)
        Screen.Guide -> GuideScreen(model)
        null -> when (model.tab) {
            Tab.Home -> HomeScreen(model)
            Tab.Search -> SearchScreen(model)
            Tab.Library -> LibraryScreen(model)
            Tab.Assistant -> AssistantScreen(model)
            Tab.Saved -> SavedScreen(model)
        }
    }
}
