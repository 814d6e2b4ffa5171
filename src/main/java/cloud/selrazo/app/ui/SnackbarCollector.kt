package cloud.selrazo.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Shows notices as snackbars: dismisses the current snackbar, then shows the
 * new message in a separate coroutine.
 */
class SnackbarCollector(
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
) : FlowCollector<String> {

    /**
     * Dismissing first lets a new message replace the visible one; launching keeps emit from
     * suspending until showSnackbar returns.
     */
    override suspend fun emit(value: String) {
        snackbar.currentSnackbarData?.dismiss()
        scope.launch { snackbar.showSnackbar(value) }
    }
}
