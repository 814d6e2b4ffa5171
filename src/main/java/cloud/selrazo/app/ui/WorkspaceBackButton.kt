package cloud.selrazo.app.ui

import androidx.compose.runtime.Composable
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Screen

/** The back button, shown only on detail screens. */
@Composable
fun WorkspaceBackButton(
    screen: Screen?,
    model: AppViewModel,
) {
    // Top-level tabs (screen null) get no button, so model.back() is reachable only from a detail
    // screen.
    if (screen != null) {
        BackButton { model.back() }
    }
}
