package cloud.selrazo.app.ui

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Paints a hit in the reader's text with its own background and foreground
 * colour, and an optional typeface.
 */
internal class HitSpan(
    private val bg: Int,
    private val fg: Int,
    private val face: Typeface?,
) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.bgColor = bg
        paint.color = fg
        face?.let { paint.typeface = it }
    }
    /**
     * The typeface is applied when measuring too, so measured width matches the drawn face.
     */
    override fun updateMeasureState(paint: TextPaint) {
        face?.let { paint.typeface = it }
    }
}
