/*
 * Drives the assistant through the running MainActivity under Robolectric, with the Device rule in
 * place before the compose rule starts the activity. Questions go into the one text field and are
 * sent with the button whose content description is إرسال; ask waits for that button to come back,
 * which the tests treat as the end of an answer. The tests cover a streamed answer with citations
 * and sources, a question scoped to one document from a search result, stopping, the list of
 * earlier conversations and the daily limit. DroppedStreamTest points the API address at a local
 * socket that cuts the stream short.
 */
package cloud.selrazo.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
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
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assistant, asked through the assistant tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * Order 0 is the outer rule, so Device is set up before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Every test starts past the splash with the tab's label on screen.
     */
    @Before fun open() { ui.pastSplash(); ui.waitForText("المساعد") }

    /**
     * The daily count line, found by its opening word and a space, shows the tab has loaded.
     */
    private fun tab() { ui.onNodeWithText("المساعد").performClick(); ui.waitForText("اليوم ", substring = true) }

    private fun send(question: String) {
        // hasSetTextAction must match exactly one field, or onNode fails.
        ui.onNode(hasSetTextAction()).performTextInput(question)
        ui.onNodeWithContentDescription("إرسال").performClick()
    }

    /** Sends [question] and waits until the answer has ended (send is offered again). */
    private fun ask(question: String) {
        send(question)
        // Send is missing while an answer streams, so waitUntil polls for it to reappear, for up
        // to ten seconds.
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription("إرسال").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aQuestionStreamsAnAnswerWhoseCitationsAndSourcesOpenTheReader() {
        tab()
        // The count starts at zero of three and rises by one for each question answered.
        ui.waitForText("اليوم ٠ من ٣ سؤالاً")
        ask("ما فضل الصبر؟")
        // The progress line of a search across the whole library.
        ui.waitForText("أبحث في المكتبة… ← أجمع المقاطع… ← أكتب الجواب…")
        ui.waitForText("اليوم ١ من ٣ سؤالاً")
        // Citation [٥] is the fifth source, a passage of "رسالة إلى طالب علم".
        ui.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("افتح المصادر المرقّمة", substring = true)), true)[4]
            .performScrollTo().performClick()
        // A citation opens the reader on the document of the source it numbers.
        ui.waitForText("رسالة إلى طالب علم")
        ui.onNodeWithContentDescription("رجوع").performClick()
        // The source list shows all five; tapping one opens that source's document.
        ui.onNodeWithText("المصادر (٥)").performScrollTo().performClick()
        ui.onNodeWithText("طلب العلم وآدابه").performScrollTo().performClick()
        ui.waitForText("خطبة طلب العلم")
    }

    @Test
    fun fromTheBooksAsksAboutThatDocumentUntilTheScopeIsCleared() {
        // A search from the search tab offers من الكتب؟ on its results; the first one scopes the
        // assistant to that result's document.
        ui.onNodeWithText("البحث").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("الصدق")
        ui.onNode(hasSetTextAction()).performImeAction()
        ui.waitForText("من الكتب؟")
        ui.onAllNodesWithText("من الكتب؟")[0].performScrollTo().performClick()
        // The scope banner names the chosen document.
        ui.waitForText("عن «رسالة في الصدق»")
        ask("ما الصدق؟")
        // A scoped question reads the document rather than searching the library.
        ui.waitForText("أقرأ «الصدق أساس الأخلاق»…", substring = true)
        // Clearing the scope removes the control itself, and the next question searches the
        // library again.
        ui.onNodeWithContentDescription("إلغاء الحصر").performClick()
        ui.onAllNodesWithContentDescription("إلغاء الحصر").assertCountEquals(0)
        ask("ما الصدق؟")
        ui.waitForText("أبحث في المكتبة…", substring = true)
    }

    @Test
    fun stopEndsTheStreamWithItsMessage() {
        tab()
        send("ما فضل الصبر؟")
        // Stop is tapped straight after send, while the answer is still streaming.
        ui.onNodeWithContentDescription("إيقاف").performClick()
        ui.waitForText("أُوقف الجواب.")
        // Send is offered again once the stopped stream has ended.
        ui.onNodeWithContentDescription("إرسال").assertExists()
    }

    @Test
    fun newChatAndTheEarlierConversationsListOpenAndDelete() {
        tab()
        ask("ما فضل الصبر؟")
        // A new chat takes the earlier question off the screen.
        ui.onNodeWithContentDescription("محادثة جديدة").performClick()
        ui.onAllNodesWithText("ما فضل الصبر؟").assertCountEquals(0)
        ask("ما حق الجار؟")
        ui.onNodeWithContentDescription("المحادثات السابقة").performClick()
        ui.waitForText("ما فضل الصبر؟")
        // Opening the earlier conversation shows its answer and none of the newer one's messages.
        ui.onNodeWithText("ما فضل الصبر؟").performClick()
        ui.waitForText("افتح المصادر المرقّمة", substring = true)
        ui.onAllNodesWithText("ما حق الجار؟").assertCountEquals(0)
        // Delete the latest conversation in the app, after confirming.
        ui.onNodeWithContentDescription("المحادثات السابقة").performClick()
        ui.waitForText("ما حق الجار؟")
        // [0] is the latest conversation; deleting takes a second tap to confirm.
        ui.onAllNodesWithContentDescription("حذف المحادثة")[0].performClick()
        ui.onNodeWithText("حذف").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("ما حق الجار؟").fetchSemanticsNodes().isEmpty() }
        // One already gone from the server: the server's message, and retry reloads the list.
        val id = JSONObject(StandIn.call("GET", "/library/assistant/conversations", token = device.access).second)
            .getJSONArray("conversations").getJSONObject(0).getString("id")
        // The conversation is deleted on the server with the device's token while the app still
        // lists it, so the app's own delete of it gets the server's not-found message.
        StandIn.call("DELETE", "/library/assistant/conversations/$id", token = device.access)
        ui.onAllNodesWithContentDescription("حذف المحادثة")[0].performClick()
        ui.onNodeWithText("حذف").performClick()
        ui.waitForText("المحادثة غير موجودة.")
        // Retry reloads the list, which is now empty.
        ui.onNodeWithText("إعادة المحاولة").performClick()
        ui.waitForText("لا محادثات سابقة بعد.")
    }

    @Test
    fun pastTheDailyLimitTheLimitMessageShows() {
        tab()
        // The stand-in allows three questions a day.
        repeat(3) { ask("ما حق الجار؟"); ui.waitForText("اليوم ${"١٢٣"[it]} من ٣ سؤالاً") }
        // A fourth question, sent after the count reached three of three.
        send("ما حق الجار؟")
        ui.waitForText("بلغتَ الحدّ اليومي لاستخدام المساعد.")
    }
}

/** A stream that ends without its closing frame shows the code's message for a dropped answer. */
@RunWith(RobolectricTestRunner::class)
class DroppedStreamTest {
    /**
     * Device first, then the socket server that sets library.api, then the activity at order 2, so
     * the address is set before the activity starts.
     */
    @get:Rule(order = 0) val device = Device()
    /** A server whose answer stream breaks off after one chunk; it has nothing else. */
    @get:Rule(order = 1) val cut = object : org.junit.rules.ExternalResource() {
        // Bound to the loopback address with a backlog of 8.
        val server = java.net.ServerSocket(0, 8, java.net.InetAddress.getLoopbackAddress())
        // The accept loop runs on a daemon thread until after() closes the server; runCatching
        // absorbs the error accept throws on close as well as any failed connection.
        override fun before() {
            kotlin.concurrent.thread(isDaemon = true) {
                while (!server.isClosed) runCatching {
                    server.accept().use { s ->
                        val head = s.getInputStream().bufferedReader().readLine().orEmpty()
                        // Only the request line is read: a request for /library/ask gets one delta
                        // frame and then the closed socket with no done frame, and every other
                        // path gets 404 with the body {}.
                        s.getOutputStream().write((if ("/library/ask" in head)
                            "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\nevent: delta\ndata: {\"t\":\"جواب ناقص\"}\n\n"
                        else "HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\n\r\n{}").toByteArray())
                    }
                }
            }
            // Set in before(), ahead of the order 2 rule that starts the activity.
            System.setProperty("library.api", "http://127.0.0.1:${server.localPort}/api/v1")
        }
        // Closing the socket also ends the accept loop.
        override fun after() = server.close()
    }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun aDroppedStreamShowsItsMessage() {
        ui.pastSplash()
        ui.waitForText("المساعد")
        ui.onNodeWithText("المساعد").performClick()
        // Every path but ask gets 404 here, so the test waits for the input field rather than for
        // any loaded text.
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasSetTextAction()).performTextInput("ما الصبر؟")
        ui.onNodeWithContentDescription("إرسال").performClick()
        // The dropped-stream message shows, and the text that did arrive stays on screen.
        ui.waitForText("انقطع الجواب قبل أن يكتمل.")
        ui.waitForText("جواب ناقص")
    }
}
