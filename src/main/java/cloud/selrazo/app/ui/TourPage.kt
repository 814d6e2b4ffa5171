package cloud.selrazo.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// One page of the intro tour: a title, its text and an illustration drawn on a canvas.
private class TourPage(val title: String, val text: String, val art: DrawScope.() -> Unit)
