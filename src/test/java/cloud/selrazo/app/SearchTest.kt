/*
 * Drives MainActivity under Robolectric to check searching the sample library: the home status
 * line, query term labels, highlighting and sorting, no-hit hints, copying names, history, folder
 * exclusion and scoping, and the guide. Each test first passes the splash through workspace, then
 * acts through small helpers that type into the single text field, submit with the IME action and
 * wait for texts. SearchGateTest puts Gate, a loopback HttpServer, in front of StandIn. Gate is
 * published through the library.api property before the activity starts, so tests can record
 * requested offsets, cut pages short or answer 503.
 */
package cloud.selrazo.app

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cloud.selrazo.app.data.arDate
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Home, search, the library tree, history and the guide, through MainActivity against the
 * stand-in's sample library (stubs/library.json).
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Order 0 runs Device's setup before the order 1 rule launches MainActivity, so whatever
     * Device prepares is in place at launch.
     */
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheLibraryStatusAndSearches() {
        ui.workspace()
        ui.waitForText("المكتبة جاهزة للبحث")
        ui.onNodeWithText("١٠ ملفات · ٤١ مقطعاً").assertExists()
        // The expected date follows library.json's modification time, taken as an ISO-8601 instant
        // and formatted by arDate, so the check holds however often the file is touched.
        val updated = Instant.ofEpochMilli(File("stubs/library.json").lastModified()).toString()
        ui.onNodeWithText("آخر تحديث: " + arDate(updated)).assertExists()
        ui.search("العمل")
        ui.waitForText("٤ مواضع")
    }

    @Test
    fun searchExplainsTermsHighlightsHitsAndSorts() {
        ui.workspace()
        ui.onNodeWithText("البحث").performClick()
        // One query mixes a quoted phrase, an OR and a minus exclusion, so each kind of term label
        // is checked at once.
        ui.onNode(hasSetTextAction()).performTextReplacement("\"طلب العلم\" OR الصبر -الظلم")
        // The terms are read while typing, before any search.
        ui.waitForText("«طلب العلم»")
        // useUnmergedTree lets each label match as its own node even where a parent merges its
        // children's semantics.
        listOf("مطابقة تامة", "أو", "الصبر", "استبعاد", "الظلم").forEach { ui.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        // Only the IME action runs the search; typing alone updated the labels above.
        ui.onNode(hasSetTextAction()).performImeAction()
        ui.waitForText("٣ مواضع")
        // marked returns the styled spans of the snippet, so a single entry shows the quoted
        // phrase is highlighted whole, not word by word.
        assertEquals(listOf("طلب العلم"), ui.marked("إن طلب العلم عبادة"))
        // waitForCard waits for a node holding both the rank and the name, here the first card
        // under the default order.
        ui.waitForCard("١", "خطبة طلب العلم")
        ui.onNodeWithText("ترتيب المكتبة").performClick()
        ui.onNodeWithText("الأقدم أولاً").performClick()
        // After switching to oldest first, a different document takes rank one.
        ui.waitForCard("١", "رسالة إلى الآباء")
        // The highlight covers only الصبر inside the word والصبر, so a partial-word hit marks just
        // the matched part.
        assertEquals(listOf("الصبر"), ui.marked("والصبر على"))
    }

    @Test
    fun noHitsShowTheHintForTheQuery() {
        ui.workspace()
        // Each query isolates one cause of zero hits: an absent word, several words that must all
        // appear, an exclusion that drops every match, and a quoted whole-word match. Each cause
        // must show its own hint beside the no-results label.
        mapOf(
            "زرافة" to "لم تظهر هذه الكلمات في أيّ ملف.",
            "زرافة فيل" to "يجب أن تظهر كل الكلمات في الملف نفسه. جرّب OR ليكفي ظهور إحداها.",
            "زرافة -الصبر" to "الاستبعاد يُسقط كل ملف تظهر فيه الكلمة المستبعدة.",
            "\"زرافة\"" to "العبارة بين علامتي التنصيص تُطابَق كلمةً كاملة. جرّبها بلا علامتين لتطابق جزء الكلمة أيضاً.",
        ).forEach { (query, hint) ->
            ui.search(query)
            ui.waitForText(hint)
            ui.onNodeWithText("لا نتائج").assertExists()
        }
    }

    @Test
    fun namesAreCopiedAndClearEmptiesTheSearch() {
        ui.workspace()
        ui.search("الصبر")
        ui.waitForText("٥ مواضع")
        ui.onNodeWithText("نسخ الأسماء").performClick()
        ui.waitForText("نُسخت أسماء الملفات.")
        // Reads back the primary clip from the ClipboardManager the app copied into.
        val clip = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!.primaryClip
        // One name per matching document, joined by newlines, in the order the results list shows
        // them.
        assertEquals("خطبة الصبر\nخطبة طلب العلم\nرسالة إلى الآباء", clip!!.getItemAt(0).text)
        ui.onNodeWithContentDescription("مسح البحث").performClick()
        // Clearing brings back the empty prompt, and the count and the typed query both disappear.
        ui.waitForText("اكتب كلمة أو عبارة ثم اضغط «بحث» في لوحة المفاتيح لتجدها بين ١٠ ملفات.")
        ui.onNodeWithText("٥ مواضع").assertDoesNotExist()
        ui.onNodeWithText("الصبر").assertDoesNotExist()
    }

    @Test
    fun historyRecordsRerunsAndClears() {
        ui.workspace()
        ui.search("الصبر")
        ui.waitForText("٥ مواضع")
        ui.search("العمل")
        ui.waitForText("٤ مواضع")
        ui.onNodeWithContentDescription("السجل").performClick()
        ui.waitForText("سجل البحث")
        // substring because the history entry shows the count inside a longer text.
        ui.onNodeWithText("٤ مواضع", substring = true).assertExists()
        // Tapping a past query reruns it, so the count returns to that query's 5.
        ui.onNodeWithText("الصبر").performClick()
        ui.waitForText("٥ مواضع")
        ui.onNodeWithContentDescription("السجل").performClick()
        ui.onNodeWithText("مسح السجل").performClick()
        ui.waitForText("لا شيء في السجل بعد.")
    }

    @Test
    fun treeExpandsExcludesAndIncludesFolders() {
        ui.workspace()
        ui.onNodeWithText("المحتويات").performClick()
        ui.waitForText("رسائل")
        // The first tap on a folder expands it to show its documents and subfolder; the second tap
        // collapses it.
        ui.onNodeWithText("خطب").performClick()
        ui.waitForText("خطبة طلب العلم")
        ui.onNodeWithText("الجمعة").assertExists()
        ui.onNodeWithText("خطب").performClick()
        ui.onNodeWithText("الجمعة").assertDoesNotExist()
        // Deselecting all excludes each of the three top-level folders: 0 of 3 selected, 3
        // excluded.
        ui.onNodeWithText("إلغاء تحديد الكل").performClick()
        ui.onNodeWithText("٠ من ٣").assertExists()
        ui.onNodeWithText("مستثنى: ٣ مجلدات").assertExists()
        ui.search("الصبر")
        ui.waitForText("بعض المجلدات مستثناة أو البحث محصور في مجلد؛ أزِل التصفية لتوسيع البحث.")
        // More than one node carries this text here, so onFirst picks one where onNode would fail
        // on the duplicate.
        ui.onAllNodesWithText("المحتويات").onFirst().performClick()
        ui.onNodeWithText("تحديد الكل").performClick()
        ui.onNodeWithText("مستثنى", substring = true).assertDoesNotExist()
        // The toggle beside the folder label excludes just that folder.
        ui.onNode(isToggleable() and hasAnySibling(hasText("رسائل")), useUnmergedTree = true).performClick()
        ui.onNodeWithText("مستثنى: مجلد واحد").assertExists()
        ui.onNodeWithText("البحث").performClick()
        // With one folder excluded, the same query finds 4 hits instead of the 5 it finds over the
        // whole library.
        ui.waitForText("٤ مواضع")
    }

    @Test
    fun treeScopesTheSearchAndOpensADocument() {
        ui.workspace()
        ui.search("العمل")
        ui.waitForText("٤ مواضع")
        ui.onAllNodesWithText("المحتويات").onFirst().performClick()
        ui.waitForText("حكم")
        // The per-folder action reruns the current query inside that folder, dropping from 4 hits
        // to 1.
        ui.onNodeWithContentDescription("ابحث داخل حكم").performClick()
        ui.waitForText("موضع واحد")
        ui.onNodeWithText("حكم في العمل").assertExists()
        ui.onAllNodesWithText("المحتويات").onFirst().performClick()
        ui.onNodeWithText("حكم").performClick()
        // The folder's listing arrives over HTTP, so scroll once it is there.
        ui.waitUntil(10_000) {
            // runCatching turns a failed scroll, while the list or item is still missing, into
            // false, so waitUntil retries for up to 10 s.
            runCatching { ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("حكم في الشكر")) }.isSuccess
        }
        ui.onNodeWithText("حكم في الشكر").performClick()
        ui.waitForText("حكم قصيرة في الشكر والرضا")
    }

    @Test
    fun guideShowsTheRulesAndRunsAnExample() {
        ui.workspace()
        ui.onNodeWithText("البحث").performClick()
        ui.onNodeWithText("دليل البحث").performClick()
        ui.waitForText("منهجُ البحث في الأرشيف")
        // The guide is a lazy list, so each target is scrolled to first to bring it into
        // composition.
        val guide = ui.onNode(hasScrollToIndexAction())
        guide.performScrollToNode(hasText("تبحث عن وجود الكلمة داخل النص (ولو جزءاً من كلمة أطول)"))
        guide.performScrollToNode(hasText("مثال: الحوار OR الإصغاء"))
        ui.onNodeWithText("يكفي ظهور واحدة من الكلمات المطلوبة").assertExists()
        // Examples in the guide are tappable and run their query; this one yields a single hit,
        // ranked first.
        ui.onNodeWithText("مثال: الحوار OR الإصغاء").performClick()
        ui.waitForText("موضع واحد")
        ui.onNode(hasText("١") and hasText("رسالة إلى الآباء")).assertExists()
    }
}

/** Search against a stand-in that stops answering or sends shorter pages. */
@RunWith(RobolectricTestRunner::class)
class SearchGateTest {
    /**
     * Held as a field so tests can set page and open and read offsets; the order 1 getter hands
     * JUnit this same instance.
     */
    private val gate = Gate()
    @get:Rule(order = 0) val device = Device()
    /**
     * Order 1 starts Gate after Device and before the activity, so library.api already points at
     * Gate when MainActivity starts.
     */
    @get:Rule(order = 1) val door: TestRule get() = gate
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun scrollingLoadsTheNextPage() {
        // The query has 6 hits. With pages cut to 4, offset 0 returns hits 1 to 4, and reaching
        // card 6 needs a second request at offset 4.
        gate.page = 4
        ui.workspace()
        ui.search("العلم OR الجار")
        ui.waitForText("٦ مواضع")
        ui.waitForIdle()
        // After idling, only the first page has been requested, so the list loads on demand rather
        // than eagerly.
        assertEquals(listOf(0), gate.offsets)
        ui.waitUntil(10_000) {
            runCatching { ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("٦") and hasText("رسالة إلى طالب علم")) }.isSuccess
        }
        assertEquals(listOf(0, 4), gate.offsets)
        // With all 6 hits received, no load-more label remains.
        ui.onNodeWithText("المزيد", substring = true).assertDoesNotExist()
    }

    @Test
    fun aServerErrorOffersRetry() {
        // While shut, Gate answers 503 to every request, including those made at start.
        gate.open = false
        ui.workspace()
        ui.search("العمل")
        ui.waitForText("الخادم لا يستجيب الآن؛ حاول بعد قليل.")
        // Reopening before the retry lets the retried search reach StandIn.
        gate.open = true
        // The card sits below the hints: scrolled to, as on a small screen.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("إعادة المحاولة"))
        ui.onNodeWithText("إعادة المحاولة").performClick()
        ui.waitForText("٤ مواضع")
    }
}

/** Past the splash, until the workspace's bottom bar shows. */
private fun Ui.workspace() { pastSplash(); waitForText("البداية") }

/**
 * Replaces the field's whole text, then submits it through the IME action; both calls need exactly
 * one text field on screen.
 */
private fun Ui.search(text: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNode(hasSetTextAction()).performImeAction()
}

/**
 * Polls up to 10 s for a node whose merged text list includes both the card number and the name,
 * so a card whose number and name are separate Text children still matches as one merged node.
 */
private fun Ui.waitForCard(number: String, name: String) =
    waitUntil(10_000) { onAllNodes(hasText(number) and hasText(name)).fetchSemanticsNodes().isNotEmpty() }

/** The highlighted stretches of the shown text that holds [part]. */
private fun Ui.marked(part: String): List<String> =
    onAllNodes(hasText(part, substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }
        .flatMap { t -> t.spanStyles.map { t.text.substring(it.start, it.end) } }

/**
 * A door in front of the stand-in: while shut it answers 503; [page] cuts each page of search hits
 * shorter, as a server with a smaller page would send (the sample library has fewer than 50 hits).
 */
private class Gate : ExternalResource() {
    @Volatile var open = true
    /**
     * Int.MAX_VALUE leaves pages whole: minOf(page, hits.length()) then keeps every hit.
     */
    @Volatile var page = Int.MAX_VALUE
    /**
     * Synchronized because the handler thread appends while the test thread reads.
     */
    val offsets: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 takes any free loopback port, read back from server.address; backlog 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /**
     * Registers one handler for every path, starts the server, and only then publishes its address
     * in library.api for the app.
     */
    override fun before() {
        server.createContext("/") { ex ->
            try {
                // Length -1 sends headers with no body; the return ends the handler and finally
                // still closes the exchange.
                if (!open) return@createContext ex.sendResponseHeaders(503, -1)
                // An empty body, as a GET sends, becomes null; anything else is parsed as a UTF-8
                // JSON object and passed on.
                val sent = ex.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { JSONObject(String(it, Charsets.UTF_8)) }
                // Removes the /api/v1 prefix that library.api ends with, so /api/v1/library/search
                // reaches StandIn as /library/search.
                val path = ex.requestURI.toString().removePrefix("/api/v1")
                // The token is passed without its Bearer prefix; text is a var because a search
                // reply may be rewritten.
                var (code, text) = StandIn.call(ex.requestMethod, path, sent, ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                // Only search replies are cut. With page 4 and 6 hits, offset 0 keeps the first 4;
                // at offset 4 StandIn's 2 remaining hits pass whole, since minOf(4, 2) is 2.
                if (path == "/library/search") text = JSONObject(text).run {
                    // optInt records 0 when the request names no offset.
                    offsets += sent!!.optInt("offset")
                    val hits = getJSONArray("hits")
                    put("hits", JSONArray((0 until minOf(page, hits.length())).map { hits[it] })).toString()
                }
                // The header takes the UTF-8 byte count, which for Arabic text is larger than the
                // character count.
                val out = text.toByteArray()
                ex.sendResponseHeaders(code, out.size.toLong())
                ex.responseBody.write(out)
            } finally { ex.close() }
        }
        server.start()
        System.setProperty("library.api", "http://127.0.0.1:${server.address.port}/api/v1")
    }

    /**
     * Stops the server with no delay after each test.
     */
    override fun after() = server.stop(0)
}
