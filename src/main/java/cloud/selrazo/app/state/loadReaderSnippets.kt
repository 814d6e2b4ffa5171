/*
 * Fetches snippets for the reader's document and query into the state.
 */
package cloud.selrazo.app.state

internal suspend fun AppViewModel.loadReaderSnippets(state: ReaderState) {
    val sn = api.snippets(state.docId, state.query)
    state.snippets = sn
}
