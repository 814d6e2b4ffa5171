/*
 * Names the five tabs; a Destination pairs each one with a label and icon.
 */
package cloud.selrazo.app.state

enum class Tab { Home, Search, Library, Assistant, Saved }
