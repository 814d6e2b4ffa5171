/*
 * Holds a code, its text and an example together.
 */
package cloud.selrazo.app.ui

internal data class Rule(
    val code: String,
    val text: String,
    val example: String,
)
