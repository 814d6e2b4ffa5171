/*
 * Bundles a Tab with the text label and vector icon drawn for it.
 */
package cloud.selrazo.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

import cloud.selrazo.app.state.Tab

internal data class Destination(val tab: Tab, val label: String, val icon: ImageVector)
