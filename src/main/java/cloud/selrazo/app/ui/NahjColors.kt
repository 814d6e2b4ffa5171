package cloud.selrazo.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Semantic colours that aren't part of the Material scheme but that the screens
 * need: the highlights in the text and the positive accent.
 */
data class NahjColors(
    val highlightBg: Color,
    val highlightFg: Color,
    val evidenceBg: Color,
    val findBg: Color,
    /** Positive accent. */
    val success: Color,
    val successBg: Color,
    val dark: Boolean,
)
