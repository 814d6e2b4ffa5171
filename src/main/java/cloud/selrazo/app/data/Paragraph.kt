/*
 * One paragraph's text and its starting character offset within a Document.
 */
package cloud.selrazo.app.data

data class Paragraph(val start: Int, val text: String)
