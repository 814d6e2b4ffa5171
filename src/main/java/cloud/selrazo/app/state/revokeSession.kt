/*
 * Passes the refresh value to the API's revoke call.
 */
package cloud.selrazo.app.state

internal suspend fun AppViewModel.revokeSession(refresh: String) {
    api.revoke(refresh)
}
