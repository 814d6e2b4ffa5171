package cloud.selrazo.app.ui

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.roundToInt

/** Sets each line's height; a line holding only a newline gets the paragraph gap height. */
internal class Rhythm : LineHeightSpan {
    var line = 0
    var gap = 0

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt,
    ) {
        // The empty line inside a paragraph gap is a single newline.
        val blank = end - start == 1 && text[start] == '\n'
        val wanted = if (blank) gap else line
        val natural = fm.descent - fm.ascent
        if (wanted > 0 && natural > 0) {
            // Descent keeps its share of the height: ascent -30, descent 10, wanted 60 gives
            // descent 15, ascent -45.
            fm.descent = (fm.descent * wanted.toFloat() / natural).roundToInt()
            fm.ascent = fm.descent - wanted
        }
    }
}
