package cloud.selrazo.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import cloud.selrazo.app.state.AppViewModel

/**
 * Crossfades between the launch phases — Splash → Tour → Auth →
 * Workspace. What's new is layered over the workspace.
 */
@Composable
internal fun LaunchPhaseContent(
    phase: Launch,
    model: AppViewModel,
    dark: Boolean,
) {
    // The lambda must render `shown`, not `phase`, or the outgoing screen would redraw as the
    // incoming one during the fade.
    Crossfade(phase, label = "launch") { shown ->
        when (shown) {
            Launch.Splash -> SplashScreen(model)
            Launch.Tour -> OnboardingScreen(model)
            Launch.Auth -> AuthScreen(model)
            Launch.Workspace -> Workspace(model, dark)
        }
    }
    // The dialog sits outside the crossfade and appears only in the workspace phase.
    if (phase == Launch.Workspace && model.whatsNewOpen) {
        WhatsNewDialog(model)
    }
}
