/*
 * A saved case's id, title and item count, as built by SavedState.
 */
package cloud.selrazo.app.data

data class SavedCase(val id: String, val title: String, val count: Int)
