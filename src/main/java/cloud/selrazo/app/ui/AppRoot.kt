/*
 * Builds the app's top-level Compose UI. It resolves light or dark from the model's theme mode,
 * keeps the system bar style in step with that and the splash, and picks a launch phase (splash,
 * tour, auth or workspace) from model state. The workspace is a scaffold whose bars and content
 * follow either the top of the model's screen stack or the selected tab. Back presses and
 * navigation go through AppViewModel. Model notices reach a snackbar, and a pending save opens a
 * sheet.
 */
package cloud.selrazo.app.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Screen
import cloud.selrazo.app.state.Tab

@Composable
fun NahjApp(model: AppViewModel) {
  // Any mode other than "dark" or "light", including an unexpected one, follows the system
  // setting.
  val dark = when (model.themeMode) {
    "dark" -> true
    "light" -> false
    else -> isSystemInDarkTheme()
  }
  // The safe cast gives null when the host is not a ComponentActivity, and bar styling is then
  // skipped.
  val activity = LocalActivity.current as? ComponentActivity
  // Transparent system bars: dark style during the splash and in the dark theme,
  // light style otherwise.
  SideEffect {
    val barStyle = if (dark || !model.splashDone) SystemBarStyle.dark(Color.TRANSPARENT)
    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    activity?.enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
  }
  // The checks run in order, so splash beats tour and tour beats auth. For example, with the
  // splash done, the tour open and no user, the result is Launch.Tour, not Launch.Auth.
  val launch = when {
    !model.splashDone -> Launch.Splash
    model.tourOpen -> Launch.Tour
    model.user == null -> Launch.Auth
    else -> Launch.Workspace
  }
  NahjTheme(dark) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      LaunchPhaseContent(launch, model, dark)
    }
  }
}

/**
 * These are the bottom navigation entries in display order, one per tab, each with a label and an
 * outlined icon.
 */
internal val destinations: List<Destination> = listOf(
  Destination(Tab.Home, "البداية", Icons.Outlined.Home),
  Destination(Tab.Search, "البحث", Icons.Outlined.Search),
  Destination(Tab.Library, "المحتويات", Icons.Outlined.FolderOpen),
  Destination(Tab.Assistant, "المساعد", Icons.Outlined.AutoAwesome),
  Destination(Tab.Saved, "المحفوظات", Icons.Outlined.BookmarkBorder),
)

@Composable
internal fun Workspace(model: AppViewModel, dark: Boolean) {
  val snackbar = remember { SnackbarHostState() }
  // Keyed on Unit, collection starts once when Workspace enters composition and is cancelled when
  // it leaves.
  LaunchedEffect(Unit) { model.notices.collect(SnackbarCollector(snackbar, this)) }
  // The top of the stack is the open screen. Null means no screen is open, so the selected tab and
  // the bottom bar show.
  val screen = model.stack.lastOrNull()
  val stateHolder = rememberSaveableStateHolder()
  // Back goes through the model while a screen is open or another tab than home
  // is selected; otherwise the system handles it.
  BackHandler(enabled = screen != null || model.tab != Tab.Home) { model.back() }
  val canvas = MaterialTheme.colorScheme.background
  // The reader screen swaps the standard top bar for its own, and the navigation bar appears only
  // while no screen is open.
  Scaffold(
    topBar = {
      if (screen == Screen.Reader) ReaderTopBar(model) else TopAppBar(
        title = { WorkspaceHeader(screen, model) },
        navigationIcon = { WorkspaceBackButton(screen, model) },
        actions = { WorkspaceActions(screen, model, dark) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
      )
    },
    bottomBar = {
      if (screen == null) NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
      ) { WorkspaceNavItems(model) }
    },
    snackbarHost = { SnackbarHost(snackbar) },
    containerColor = canvas,
  ) { padding ->
    Box(
      Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding(),
    ) {
      // Saved UI state is keyed by the open screen's name, or by the tab's name when none is open,
      // so each one restores its own state on return.
      stateHolder.SaveableStateProvider(screen?.name ?: model.tab.name) {
        WorkspaceContent(screen, model)
      }
    }
  }
  // The sheet is drawn after the scaffold whenever the model holds a pending save.
  if (model.pendingSave != null) SaveSheet(model)
}
