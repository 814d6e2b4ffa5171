/*
 * Tests the reader and the saved texts and cases end to end through MainActivity, checking the
 * server's copy with StandIn.call on GET /saved. The reader's body is a platform TextView found by
 * walking the activity's views, so its spans, text size and selection are read directly. choose
 * makes a selection and runs the view's own selection callback with a RoboMenu and the no-op Mode,
 * as the system would on a finger's selection. seed posts texts to the server and then creates a
 * case on the saved tab, so the app reloads and shows them.
 */
package cloud.selrazo.app

import android.content.ClipboardManager
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.ui.HitSpan
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class ReaderSavedTest {
    /**
     * The exact content of the d03 text that seedFour saves at position 109; opening that saved
     * text must mark this passage.
     */
    private companion object { const val JAR = "ومن حق الجار أن تسلّم عليه إذا لقيته" }

    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** A hit opens its document with the terms marked; snippets and full text switch; find, font and citation. */
    @Test
    fun readerFromAHit() {
        ui.pastSplash()
        // A hit opens its document with HitSpan spans on the search terms.
        search("الصبر")
        ui.onAllNodesWithText("خطبة الصبر")[0].performClick()
        ui.waitForText("فضل الصبر وأنواعه")
        assertTrue(spans<HitSpan>().isNotEmpty())
        // The snippet view lists the hit passages by number.
        ui.onNodeWithText("مقتطفات نتيجة البحث").performClick()
        ui.waitForText("المقطع ١")
        ui.onNodeWithText("القراءة كاملة").performClick()
        ui.waitForText("فضل الصبر وأنواعه")

        ui.onNodeWithContentDescription("بحث").performClick()
        field().performTextInput("الصبر")
        // Three matches for the term in the body.
        ui.waitForText("٣ مواضع")
        ui.onNodeWithContentDescription("التالي").performClick()
        ui.onNodeWithContentDescription("التالي").performClick()
        ui.waitForText("٢ من ٣")
        ui.onNodeWithContentDescription("السابق").performClick()
        ui.onNodeWithContentDescription("السابق").performClick()
        // From 2 of 3, two steps back reach 3 of 3, so stepping back past the first match wraps to
        // the last.
        ui.waitForText("٣ من ٣")
        // Only the current match carries a BackgroundColorSpan, though three are found.
        assertEquals(listOf("الصبر"), shown(spans<BackgroundColorSpan>()))
        ui.onNodeWithContentDescription("مسح").performClick()
        field().performTextInput("زمرد")
        // A term with no match shows a short notice as it is typed, and the fuller message on the
        // IME action.
        ui.waitForText("لا يوجد")
        field().performImeAction()
        ui.waitForText("لا يوجد «زمرد» في هذا النص.")

        ui.onNodeWithContentDescription("حجم الخط").performClick()
        ui.onNodeWithText("+").performClick()
        ui.waitForText("١١٠٪")
        // One + step scales the base of 18 by 1.1, checked to within 0.01.
        assertEquals(18f * 1.1f, body().textSize, 0.01f)
        ui.onNodeWithContentDescription("مزيد").performClick()
        ui.onNodeWithText("نسخ الاستشهاد").performClick()
        ui.waitForText("نُسخ الاستشهاد.")
        // Title, author, date and the document's folder path, joined with em dashes.
        assertEquals("«فضل الصبر وأنواعه» — الشيخ عبد الرحمن الناصر — ١٥ مارس ٢٠١٩ — خطب / خطبة الصبر", clip())
    }

    /** «بالسياق», the tree and an assistant source open the reader, the source with its evidence band. */
    @Test
    fun readerFromContextTreeAndSource() {
        ui.pastSplash()
        search("الجار")
        // بالسياق opens the hit's document in the reader.
        ui.onAllNodesWithText("بالسياق")[0].performScrollTo().performClick()
        ui.waitForText("حق الجار على جاره")
        ui.onNodeWithContentDescription("رجوع").performClick()

        // The tree path رسائل, then the document, then its title.
        openFromTree("رسائل", "رسالة في الصدق", "الصدق أساس الأخلاق")
        ui.onNodeWithContentDescription("رجوع").performClick()

        tab("المساعد")
        field().performTextInput("ما حق الجار؟")
        ui.onNodeWithContentDescription("إرسال").performClick()
        ui.waitForText("المصادر (", substring = true)
        ui.onNodeWithText("المصادر (", substring = true).performClick()
        ui.onAllNodesWithText("حق الجار على جاره")[1].performScrollTo().performClick()
        page()
        // The evidence band is a single background span over the whole passage the source cites.
        assertEquals(
            listOf("ومن حق الجار أن تسلّم عليه إذا لقيته، وأن تعوده إذا مرض، وأن تهنئه إذا فرح. ومن حقه ألا تؤذيه بصوت ولا برائحة ولا بنظرة."),
            shown(spans<BackgroundColorSpan>()),
        )
    }

    /** A selection in the reader is copied, and saved through the sheet into the root. */
    @Test
    fun selectionIsCopiedAndSavedIntoTheRoot() {
        ui.pastSplash()
        // openFromTree's defaults open خطبة الصبر.
        openFromTree()
        // choose selects the first occurrence of the text in the body and taps the menu item with
        // that title.
        choose("صبر على الطاعة حتى تؤدّى", "نسخ")
        ui.waitForText("نُسخ النص.")
        assertEquals("صبر على الطاعة حتى تؤدّى", clip())
        choose("وصبر عن المعصية حتى تُترك", "حفظ")
        ui.waitForText("احتفظ بهذا النص")
        confirmSave()
        ui.waitForText("حُفظ النص في حسابك.")
        // A selection saved into the root keeps its document id and position and has no case.
        val text = saved().getJSONArray("texts").getJSONObject(0)
        assertEquals("وصبر عن المعصية حتى تُترك", text.getString("content"))
        assertEquals("d01", text.getString("doc_id"))
        assertEquals(193, text.getInt("position"))
        assertTrue(text.isNull("case_id"))
    }

    /** The sheet makes a case and saves into it; the menu's whole text goes into an existing case. */
    @Test
    fun sheetSavesIntoCases() {
        ui.pastSplash()
        openFromTree()
        choose("وصبر على المصيبة حتى تمضي", "حفظ")
        ui.waitForText("احتفظ بهذا النص")
        // A case created in the sheet becomes selected, which the wait checks before saving.
        field("إنشاء ملف جديد").performScrollTo().performTextInput("ملف الصبر")
        ui.onNodeWithText("إنشاء").performClick()
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("ملف الصبر") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        confirmSave()

        // The menu's save takes the whole document text; the sheet starts with ملف الصبر
        // unselected, and one tap selects it.
        ui.onNodeWithContentDescription("مزيد").performClick()
        ui.onNodeWithText("حفظ في مجموعة").performClick()
        ui.waitForText("احتفظ بهذا النص")
        ui.onNode(hasText("ملف الصبر") and isNotSelected()).performScrollTo().performClick()
        ui.onNode(hasText("ملف الصبر") and isSelected()).assertExists()
        confirmSave()
        val all = saved()
        val case = all.getJSONArray("cases").getJSONObject(0)
        assertEquals("ملف الصبر", case.getString("title"))
        // Two texts in the case: the selection and the whole text.
        assertEquals(2, case.getInt("count"))
        val texts = all.getJSONArray("texts")
        // texts[0] is the whole text, saved second, so the server lists the later save first.
        assertEquals(body().text.toString(), texts.getJSONObject(0).getString("content"))
    }

    /** A selection longer than one saved text holds shows the notice, and its first 20 000 characters are saved. */
    @Test
    fun overLongSelectionIsCutWithItsNotice() {
        ui.pastSplash()
        seed(text("من الجامع", "book", "الحمد لله الذي جعل"))
        ui.onNodeWithText("الملفات · ١").performClick()
        // The whole body is selected below, and the notice shows it is longer than 20 000
        // characters.
        ui.onNodeWithText("فتح").performScrollTo().performClick()
        // Robolectric takes a while to lay out the long book, and the sheet its first 20 000 characters.
        page(30_000)
        val all = body().text.toString()
        choose(all, "حفظ")
        ui.waitForText("التحديد أطول من الحدّ؛ يُحفظ أوّله فقط (٢٠٠٠٠ حرف).", timeout = 30_000)
        confirmSave(30_000)
        val content = saved().getJSONArray("texts").getJSONObject(0).getString("content")
        // The saved content is the body with each blank line collapsed, cut at 20 000 characters
        // and trimmed; a body of a, blank line, b compares as a and b on adjacent lines.
        assertEquals(all.replace("\n\n", "\n").take(20_000).trim(), content)
    }

    /** On the saved tab a case is made, switched to and from, renamed and deleted. */
    @Test
    fun savedCasesAreMadeSwitchedRenamedAndDeleted() {
        ui.pastSplash()
        tab("المحفوظات")
        // A new account starts with nothing saved.
        ui.waitForText("لا توجد نصوص محفوظة بعد")
        ui.onNodeWithText("ملف جديد").performClick()
        field().performTextInput("ملف أول")
        ui.onNodeWithText("إنشاء").performClick()
        // A new case opens itself, showing its title with a count of ٠ and its delete button.
        ui.waitForText("ملف أول · ٠")
        ui.onNodeWithText("حذف الملف").assertExists()
        // The root label goes back to the root, where the case's delete button is gone.
        ui.onNodeWithText("الملفات · ٠").performClick()
        ui.waitUntil { ui.onAllNodesWithText("حذف الملف").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithText("ملف أول · ٠").performClick()
        ui.onNodeWithText("تغيير الاسم").performClick()
        field().performTextClearance()
        field().performTextInput("ملف ثان")
        ui.onNodeWithText("حفظ").performClick()
        ui.waitForText("ملف ثان · ٠")
        // The rename reaches the server's only case.
        assertEquals("ملف ثان", saved().getJSONArray("cases").getJSONObject(0).getString("title"))
        ui.onNodeWithText("حذف الملف").performClick()
        ui.onNodeWithText("حذف").performClick()
        ui.waitForText("حُذف الملف ونصوصه.")
        // Deleting the case leaves the server with no cases.
        assertEquals(0, saved().getJSONArray("cases").length())
    }

    /** Saved texts are filtered, viewed, copied and opened at their place in the source. */
    @Test
    fun savedTextsAreFilteredViewedCopiedAndOpened() {
        ui.pastSplash()
        // Four texts in the root, then one empty case named ملف أول.
        seedFour()
        ui.onNodeWithText("الملفات · ٤").performClick()
        // Waiting for من الصبر to vanish shows the filter has been applied.
        field("تصفية").performTextInput("الجار")
        ui.waitUntil { ui.onAllNodesWithText("من الصبر").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithText("من الجار").performClick()
        // The text's view shows its source path.
        ui.waitForText("خطب/الجمعة/حق الجار")
        ui.onNodeWithText("إغلاق").performClick()
        // فتح opens the reader at the saved passage, marked by one background span.
        ui.onNodeWithText("فتح").performScrollTo().performClick()
        page()
        assertEquals(listOf(JAR), shown(spans<BackgroundColorSpan>()))
        ui.onNodeWithContentDescription("رجوع").performClick()
        ui.onNodeWithText("نسخ").performScrollTo().performClick()
        ui.waitForText("نُسخ النص.")
        assertEquals(JAR, clip())
        ui.onNodeWithContentDescription("مسح التصفية").performScrollTo().performClick()
        // Once the filter is cleared, scrolling to من الصبر fails the test if that text is still
        // hidden.
        ui.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("نسخ"))).performScrollToNode(hasText("من الصبر"))
    }

    /** A saved text is renamed, moved into a case and deleted, each reflected by the stand-in. */
    @Test
    fun savedTextIsRenamedMovedAndDeleted() {
        ui.pastSplash()
        seedFour()
        ui.onNodeWithText("الملفات · ٤").performClick()
        // [0] is the first text's options.
        ui.onAllNodesWithContentDescription("خيارات")[0].performClick()
        ui.onNodeWithText("تغيير الاسم").performClick()
        field("اسم النص").performTextClearance()
        field("اسم النص").performTextInput("اسم جديد")
        ui.onNodeWithText("حفظ").performClick()
        ui.waitForText("اسم جديد")
        ui.onAllNodesWithContentDescription("خيارات")[0].performClick()
        ui.onNodeWithText("نقل إلى ملف").performClick()
        ui.onNodeWithText("ملف أول").performClick()
        ui.onNodeWithText("نقل").performClick()
        ui.waitForText("نُقل النص.")
        val moved = saved().getJSONArray("texts").getJSONObject(0)
        assertEquals("اسم جديد", moved.getString("title"))
        // The moved text's case_id is the only case's id.
        assertEquals(saved().getJSONArray("cases").getJSONObject(0).getString("id"), moved.getString("case_id"))
        ui.waitForText("ملف أول · ١")
        ui.onNodeWithText("ملف أول · ١").performClick()
        ui.onNodeWithContentDescription("خيارات").performClick()
        ui.onNodeWithText("حذف").performClick()
        // Two taps: the menu's delete, then the confirmation's.
        ui.onNodeWithText("حذف").performClick()
        ui.waitForText("حُذف النص المحفوظ.")
        // Four seeded texts, less the deleted one.
        assertEquals(3, saved().getJSONArray("texts").length())
    }

    /** Saves [texts] into the root through the stand-in, then makes a case on the saved tab, which reloads them. */
    private fun seed(vararg texts: JSONObject) {
        // Each text is posted straight to the server with the device's token; none has a case_id,
        // so all land in the root.
        texts.forEach { StandIn.call("POST", "/saved/texts", it, device.access) }
        tab("المحفوظات")
        ui.onNodeWithText("ملف جديد").performClick()
        field("اسم الملف").performTextInput("ملف أول")
        ui.onNodeWithText("إنشاء").performClick()
        // arNum gives the count in the digits the screen shows, so four texts wait for الملفات ·
        // ٤.
        ui.waitForText("الملفات · " + arNum(texts.size))
    }

    /**
     * Only the last text has its own content and position; the others use their titles as content
     * at position 0.
     */
    private fun seedFour() = seed(text("من الصبر", "d01"), text("من العلم", "d02"), text("من الوقت", "d04"), text("من الجار", "d03", JAR, 109))

    private fun text(title: String, doc: String, content: String = title, position: Int = 0) =
        JSONObject().put("title", title).put("content", content).put("doc_id", doc).put("position", position)

    /**
     * Matching Role.Tab as well as the text keeps the tab apart from other nodes with the same
     * words.
     */
    private fun tab(label: String) = ui.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Taps the sheet's save and waits until the sheet closes, which it does once the stand-in has the text. */
    private fun confirmSave(timeout: Long = 10_000) {
        // The button is scrolled into view first, since the sheet's case list can push it below
        // the fold.
        ui.onNodeWithText("حفظ في حسابي").performScrollTo().performClick()
        ui.waitUntil(timeout) { ui.onAllNodesWithText("احتفظ بهذا النص").fetchSemanticsNodes().isEmpty() }
    }

    private fun search(q: String) {
        tab("البحث")
        field().performTextInput(q)
        // The IME action runs the search; بالسياق then shows once results are in.
        field().performImeAction()
        ui.waitForText("بالسياق")
    }

    /**
     * Each step waits for its text, since the tree loads level by level.
     */
    private fun openFromTree(folder: String = "خطب", doc: String = "خطبة الصبر", title: String = "فضل الصبر وأنواعه") {
        tab("المحتويات")
        ui.waitForText(folder)
        ui.onNodeWithText(folder).performClick()
        ui.waitForText(doc)
        ui.onNodeWithText(doc).performClick()
        ui.waitForText(title)
        page()
    }

    /**
     * With the default empty label every text field matches, so exactly one may be on screen.
     */
    private fun field(label: String = "") = ui.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * second is the response body, holding both texts and cases.
     */
    private fun saved() = JSONObject(StandIn.call("GET", "/saved", token = device.access).second)

    /**
     * The !! fails the test when nothing was copied.
     */
    private fun clip() = ui.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Waits for the reader's page, whose head tells the reading time. */
    private fun page(timeout: Long = 10_000) = ui.waitForText(" قراءة", substring = true, timeout = timeout)

    /** The reader's selectable text view, found in the activity's views. */
    private fun body(): TextView {
        // Depth-first over the view tree, returning the first selectable TextView it meets.
        fun walk(v: View): TextView? = (v as? TextView)?.takeIf { it.isTextSelectable }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        // The !! fails the test when no reader page is open.
        return walk(ui.activity.window.decorView)!!
    }

    /**
     * reified T lets getSpans take the class; each span becomes a start and end pair.
     */
    private inline fun <reified T> spans(): List<Pair<Int, Int>> {
        val text = body().text as Spanned
        return text.getSpans(0, text.length, T::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) }
    }

    /**
     * The body is read again for each range.
     */
    private fun shown(ranges: List<Pair<Int, Int>>) = ranges.map { body().text.substring(it.first, it.second) }

    /** Selects [part] in the reader as a finger would, then taps [action] in the selection menu the page builds. */
    private fun choose(part: String, action: String) = ui.runOnUiThread {
        val body = body()
        val at = body.text.indexOf(part)
        // The selection is set on the text itself, as dragging the handles would.
        Selection.setSelection(body.text as Spannable, at, at + part.length)
        // A menu already holding a Copy item, as the system's would, for the callback to add its
        // own items to.
        val menu = RoboMenu(body.context)
        menu.add(Menu.NONE, android.R.id.copy, 0, "Copy")
        val actions = body.customSelectionActionModeCallback
        // Mode stands where the system would pass its action mode; findMenuItem looks up the item
        // by its title.
        actions.onCreateActionMode(Mode, menu)
        actions.onActionItemClicked(Mode, menu.findMenuItem(action))
    }

    /**
     * An ActionMode with no behaviour: every setter ignores its value and every getter returns
     * null.
     */
    private object Mode : ActionMode() {
        override fun setTitle(title: CharSequence?) = Unit
        override fun setTitle(resId: Int) = Unit
        override fun setSubtitle(subtitle: CharSequence?) = Unit
        override fun setSubtitle(resId: Int) = Unit
        override fun setCustomView(view: View?) = Unit
        override fun invalidate() = Unit
        override fun finish() = Unit
        override fun getMenu(): Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        override fun getMenuInflater(): MenuInflater? = null
    }
}
