package cloud.selrazo.app.state

import cloud.selrazo.app.data.ApiException
import java.util.concurrent.CancellationException

/**
 * Run one auth step with the shared error handling — the block gets a check
 * for whether the user is still on `from`; failures become the auth error
 * (ApiException messages, otherwise a generic one), cancellation propagates,
 * and the busy flag is always cleared.
 */
internal suspend fun AppViewModel.runAuthStep(from: AuthStep, block: suspend (judge: () -> Boolean) -> Unit) {
    try {
        // The block can call the judge after each await to drop results once the user has left
        // `from`.
        block { authStep == from }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        authError = (e as? ApiException)?.message ?: "حدث خطأ غير متوقع؛ حاول مرة أخرى."
    } finally {
        authBusy = false
    }
}
