/*
 * Creates a case from the trimmed title and passes its id to chosen.
 */
package cloud.selrazo.app.state

internal suspend fun AppViewModel.createCaseAndChoose(title: String, chosen: (String) -> Unit) {
    val t = title.trim()
    val id = api.createCase(t).id
    chosen(id)
}
