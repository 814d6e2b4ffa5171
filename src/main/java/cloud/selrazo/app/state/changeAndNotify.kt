package cloud.selrazo.app.state

/**
 * Run a change, then reload the saved state and show `done` when it is
 * not empty.
 */
internal suspend fun AppViewModel.changeAndNotify(
    block: suspend () -> Unit,
    done: String,
) {
    // If the change throws, nothing is reloaded or shown.
    block()
    accept(api.saved())
    if (done.isNotEmpty()) {
        notify(done)
    }
}
