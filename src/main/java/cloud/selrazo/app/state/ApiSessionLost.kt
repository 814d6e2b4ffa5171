/*
 * Hands an API-reported session loss to the view model's sessionLost.
 */
package cloud.selrazo.app.state

internal suspend fun AppViewModel.apiSessionLost() {
    sessionLost()
}
