/*
 * Shows a document's text in a selectable TextView placed between two Compose views inside a
 * vertical scroll container, and reports scroll position and selection actions through callbacks.
 * show() rebuilds the spanned text only when its inputs change and swaps the single find-highlight
 * span in place. A scale change resizes the text and line rhythm, then scrolls back to the
 * remembered line start. Scrolls that need the text layout go through afterLayout, which keeps one
 * pending action and runs it from onLayout once the TextView has a layout. notePlace records the
 * first visible text offset on each scroll, and that offset feeds onPlace and the scale restore.
 */
package cloud.selrazo.app.ui

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.textclassifier.TextClassifier
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ComposeView
import cloud.selrazo.app.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A scrolling, selectable TextView framed by a Compose header and footer.
 * It keeps selection, highlights, orientation, and reading position.
 */
internal class ReaderPage(
    context: Context,
    parent: CompositionContext,
    head: @Composable () -> Unit,
    foot: @Composable () -> Unit,
) : ScrollView(context) {
    /**
     * Current ReaderText; the selection menu reads it to extract plain text for Save and Copy.
     */
    private var shown: ReaderText? = null
    /**
     * Last scale applied; 0 means none yet, so the first show() call restores no position.
     */
    private var scale = 0f
    /**
     * Display offset of the first character of the line at the top of the viewport, or -1 while
     * the header is in view or no layout exists.
     */
    private var place = -1

    /**
     * Find range, colour and span last applied, compared in show() so the find highlight is only
     * swapped when one of them changes.
     */
    private var find: IntRange? = null
    private var findColor = 0
    private var findSpan: Any? = null
    /**
     * One pending layout-dependent action; a newer afterLayout call replaces an older one not yet
     * run.
     */
    private var pending: (() -> Unit)? = null

    private val body = TextView(context)
    private val column = LinearLayout(context)

    var onCopy: (String) -> Unit = {}
    var onSave: (shownStart: Int, text: String) -> Unit = { _, _ -> }
    var onPlace: (offset: Int, firstLine: Int) -> Unit = { _, _ -> }

    /**
     * Suppresses automatic scrolling to child rects unless text is selected and the rect is
     * shorter than the view; with a view height of 1000, a delta of 480 is followed and one of 600
     * is ignored.
     */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        if (rect.height() < height && body.hasSelection()) {
            val delta = super.computeScrollDeltaToGetChildRectOnScreen(rect)
            // while text is selected, only follow jumps of up to half a screen
            return if (abs(delta) <= height / 2) delta else 0
        }
        // Without a selection, or for rects at least as tall as the view, the reader is never
        // moved by focus or cursor requests.
        return 0
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs the queued scroll here because line tops are only known once the TextView has a
        // layout.
        if (pending != null && body.layout != null) runPending()
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).roundToInt()

    private fun sp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics).roundToInt()

    private val rhythm = Rhythm()

    /**
     * A failed font load yields null; the TextView then keeps its default typeface and HitSpan
     * receives null for the bold face.
     */
    private val regular = runCatching { context.resources.getFont(R.font.aramesh) }.getOrNull()
    private val bold = runCatching { context.resources.getFont(R.font.aramesh_bold) }.getOrNull()

    init {
        isFillViewport = false
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        // Right-to-left layout, so relative padding and the column's start side sit on the right.
        layoutDirection = View.LAYOUT_DIRECTION_RTL

        column.orientation = LinearLayout.VERTICAL
        column.setPaddingRelative(dp(20f), dp(12f), dp(20f), dp(32f))
        // Lambda rather than a value because each child needs its own LayoutParams instance.
        val wide = { LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ) }
        // Linking to the parent composition lets the header use that composition's
        // CompositionLocals.
        ComposeView(context).apply {
            setParentCompositionContext(parent)
            setContent(head)
        }.also { column.addView(it, wide()) }
        column.addView(body, wide())
        ComposeView(context).apply {
            setParentCompositionContext(parent)
            setContent(foot)
        }.also { column.addView(it, wide()) }
        addView(column, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        ))

        if (regular != null) body.typeface = regular
        body.includeFontPadding = false
        body.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        body.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_RTL
        body.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        body.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        body.setTextIsSelectable(true)
        body.customSelectionActionModeCallback = SelectionActions()
        body.revealOnFocusHint = false
        body.setTextClassifier(TextClassifier.NO_OP)
        // Hands back an existing Spannable unchanged instead of wrapping it in a new
        // SpannableString.
        body.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence): Spannable =
                source as? Spannable ?: SpannableString(source)
        })
        setOnScrollChangeListener { _, _, y, _, _ -> notePlace(y) }
    }

    /** Rebuild spans only when text, highlights, or hit styling change;
     *  changing find updates one span in place. */
    private var built: Any? = null

    /**
     * Each part is skipped when its inputs equal the last call's; a call that changes only the
     * find range leaves the text and mark spans alone and moves just the find background.
     */
    fun show(
        text: ReaderText,
        marks: List<IntRange>,
        evidence: IntRange?,
        find: IntRange?,
        scale: Float,
        look: ReaderLook,
    ) {
        // At scale 1.5 the line height becomes 54sp, the paragraph gap 21sp and the text 27sp.
        if (scale != this.scale) {
            // Captured before resizing, since the relayout can move the scroll and notePlace would
            // then overwrite place.
            val keep = place
            val first = this.scale == 0f
            this.scale = scale
            rhythm.line = sp(36f * scale)
            rhythm.gap = sp(14f * scale)
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * scale)
            // Skipped on the first scale and while the header was at the top.
            if (!first && keep >= 0) afterLayout { scrollToPlace(keep, 0) }
        }
        // ReaderText has no equals override, so it matches only the same instance; marks and
        // ranges compare by value.
        val key = listOf(text, marks, evidence, look)
        if (key != built) {
            built = key
            shown = text
            val out = SpannableStringBuilder(text.text)
            // One Rhythm span over the whole text sets every line's height; it is skipped for
            // empty text.
            if (out.isNotEmpty()) out.setSpan(rhythm, 0, out.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // The evidence background is set with a raised span priority.
            evidence?.takeIf { it.first >= 0 && it.last < out.length }?.let {
                // IntRange.last is inclusive and span ends are exclusive, so 4..9 becomes span 4
                // to 10; an out-of-range evidence range adds no span.
                out.setSpan(
                    BackgroundColorSpan(look.evidenceBg),
                    it.first,
                    it.last + 1,
                    (1 shl Spanned.SPAN_PRIORITY_SHIFT) or Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            // Each mark gets its own HitSpan; a mark reaching past the text is skipped on its own,
            // not the whole list.
            marks.forEach {
                if (it.first >= 0 && it.last < out.length)
                    out.setSpan(
                        HitSpan(look.hitBg, look.hitFg, bold),
                        it.first,
                        it.last + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
            }
            body.setTextColor(look.text)
            body.highlightColor = look.selection
            body.setText(out, TextView.BufferType.SPANNABLE)
            // New TextView spannable invalidated the previous find span reference.
            this.find = null
            findSpan = null
        }
        // Also runs right after a rebuild, because the rebuild cleared this.find, so the find
        // range is reapplied to the new text.
        if (find != this.find || look.findBg != findColor) {
            this.find = find
            findColor = look.findBg
            (body.text as? Spannable)?.let { out ->
                findSpan?.let { out.removeSpan(it) }
                findSpan = null
                // An out-of-range find still records the range and colour, so it is not retried
                // until one of them changes.
                if (find != null && find.first >= 0 && find.last < out.length) {
                    val span = BackgroundColorSpan(look.findBg)
                    out.setSpan(span, find.first, find.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findSpan = span
                }
            }
        }
    }

    /** Once laid out, scrolls the line holding [at] to a quarter screen below the top, then calls [done]. */
    fun reveal(at: Int, done: () -> Unit) {
        afterLayout {
            scrollToPlace(at, height / 4)
            done()
        }
    }

    /**
     * A display offset at or above 0 wins; otherwise the raw scroll distance is used, which also
     * covers positions inside the header.
     */
    fun restore(distance: Int, at: Int) {
        afterLayout {
            if (at >= 0) scrollToPlace(at, 0) else moveTo(distance)
        }
    }

    /**
     * Scroll y is the line top in the TextView layout plus the column and TextView offsets, minus
     * above; offsets past the text are clamped, and without a layout nothing happens.
     */
    private fun scrollToPlace(at: Int, above: Int) {
        val s = body.layout ?: return
        val line = s.getLineForOffset(at.coerceIn(0, body.length()))
        moveTo(column.top + body.top + s.getLineTop(line) - above)
    }

    /**
     * Negative targets clamp to 0; fling(0) replaces any ongoing fling with a zero-velocity one.
     */
    private fun moveTo(y: Int) {
        scrollTo(0, y.coerceAtLeast(0))
        fling(0)
    }

    private fun notePlace(y: Int) {
        val s = body.layout
        // y measured from the TextView top: with column.top 0, body.top 300 and y 450, inText is
        // 150 and place is the start of the line at 150 px.
        val inText = y - column.top - body.top
        place = if (s == null || inText <= 0) -1 else
            s.getLineStart(s.getLineForVertical(inText))
        onPlace(y, place)
    }

    /**
     * Replaces any waiting action, then runs at once if the layout is current; otherwise onLayout
     * runs it later.
     */
    private fun afterLayout(action: () -> Unit) {
        pending = action
        if (body.layout != null && !isLayoutRequested) runPending()
    }

    /**
     * Clears pending before invoking, so an action that queues another is neither lost nor rerun.
     */
    private fun runPending() {
        val action = pending
        pending = null
        action?.invoke()
    }

    /**
     * Adds a Save item and routes Save and Copy through onSave and onCopy; returning true for them
     * skips TextView's own handling.
     */
    private inner class SelectionActions : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, SAVE, SAVE_ORDER, "حفظ")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            tidy(menu)
            return true
        }

        /**
         * Prepare runs again whenever the menu is refreshed, so items added then are hidden as
         * well.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            tidy(menu)
            return true
        }

        /** Keeps Save, Select all and Copy with Arabic titles and hides every other item. */
        private fun tidy(menu: Menu) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                when (item.itemId) {
                    SAVE -> Unit
                    android.R.id.selectAll -> item.title = "تحديد الكل"
                    android.R.id.copy -> item.title = "نسخ"
                    else -> item.isVisible = false
                }
            }
        }

        /**
         * Returning false for other items, such as Select all, leaves them to TextView.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != SAVE && item.itemId != android.R.id.copy) return false
            val text = shown ?: return false
            // Selection anchors can be reversed, so start and end are ordered first.
            var start = minOf(body.selectionStart, body.selectionEnd)
            val end = maxOf(body.selectionStart, body.selectionEnd)
            // An empty or missing selection closes the menu without calling either callback.
            if (start < 0 || end <= start) { mode.finish(); return true }
            // Skip leading whitespace so the reported start points at text.
            while (start < end && text.text[start].isWhitespace()) start++
            val selected = text.plain(start, end)
            if (selected.isNotEmpty()) {
                // The saved start is a display offset after skipped whitespace, not a document
                // position; a whitespace-only selection gives an empty string and reports nothing.
                if (item.itemId == SAVE) onSave(start, selected) else onCopy(selected)
            }
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) = Unit
    }

    private companion object {
        // Id and order of the Save item in the selection menu.
        const val SAVE = 19969
        const val SAVE_ORDER = 6
    }
}
