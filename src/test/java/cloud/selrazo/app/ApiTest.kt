/*
 * Tests the Api client's session and error rules under Robolectric, against the server at
 * StandIn.base, against small local sockets, and directly on failure() and the JSON parsers. A
 * SessionStore on the application context holds the tokens, and a TokenStore wrapper around it
 * counts every save, which the tests read as the number of sign-ins and refreshes. Each Api gets a
 * callback that sets lost when the session ends, and the tests assert on lost and saves after
 * their calls. Most sessions start with an access token the server rejects, so the first call has
 * to refresh.
 */
package cloud.selrazo.app

import androidx.test.core.app.ApplicationProvider
import cloud.selrazo.app.data.Api
import cloud.selrazo.app.data.ApiException
import cloud.selrazo.app.data.DeviceFlow
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.SavedText
import cloud.selrazo.app.data.SearchResult
import cloud.selrazo.app.data.SessionStore
import cloud.selrazo.app.data.SignupChallenge
import cloud.selrazo.app.data.Source
import cloud.selrazo.app.data.TokenStore
import cloud.selrazo.app.data.Tokens
import cloud.selrazo.app.data.User
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on, through data/Api.kt and the app's own SessionStore against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * The app's real store; staleSession writes into it directly, not through counted, so seeding
     * a session adds nothing to saves.
     */
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    /**
     * Set by the callback each Api receives; tests that expect the session to survive assert it is
     * still false at the end.
     */
    private var lost = false
    private var saves = 0
    /** The app's store, counting the token saves (each one a sign-in or a refresh). */
    private val counted = object : TokenStore by store {
        override fun save(tokens: Tokens) { saves++; store.save(tokens) }
    }

    /** A fresh account's session, with its access token swapped for one the server rejects. */
    private fun staleSession(refresh: String? = null): Tokens {
        val t = Tokens.from(StandIn.account(StandIn.email()))
        // Only the access token is replaced; the refresh token stays the account's own unless one
        // is passed in.
        return t.copy(access = "stale-access", refresh = refresh ?: t.refresh, expiresIn = 3600)
            .also { store.save(it) }
    }

    @Test
    fun rejectedAccessTokenIsRefreshedOnceAndTheCallSucceeds() = runBlocking {
        val t = staleSession()
        // Passing counted makes this Api's token saves countable; the last argument is the
        // session-lost callback.
        val api = Api(counted, StandIn.base) { lost = true }
        assertEquals(t.user.email, api.me().email)
        // One rejected call leads to exactly one save, and both tokens differ afterwards, so the
        // refresh also replaced the refresh token.
        assertEquals(1, saves)
        assertNotEquals("stale-access", store.accessToken)
        assertNotEquals(t.refresh, store.refreshToken)
        // Callers that all saw the same token rejected wait for one refresh and share its token
        // (each runs at once up to its wait, so all three read the token before the refresh ends).
        val rejected = store.accessToken
        // force = true makes each call ask for a fresh token; saves rising by one rather than
        // three, and a single distinct value in tokens, show the three waited on one refresh.
        val tokens = List(3) { async(start = CoroutineStart.UNDISPATCHED) { api.token(force = true) } }.awaitAll()
        assertEquals(2, saves)
        assertEquals(1, tokens.toSet().size)
        assertNotEquals(rejected, tokens[0])
        // A following call uses the shared token as it is: the count stays at two.
        api.libraryStatus()
        assertEquals(2, saves)
        assertFalse(lost)
    }

    @Test
    fun rejectedRefreshEndsTheSessionAndKeepsTheDevicePrefs() = runBlocking {
        // A refresh token the server will not accept, so the refresh after the rejected access
        // token fails.
        staleSession(refresh = "revoked-refresh")
        // Device preferences kept in the same store, checked below to outlive the sign-out.
        store.themeMode = "dark"
        store.tourSeen = true
        // The store is already empty when the app is told.
        val api = Api(store, StandIn.base) { lost = store.refreshToken == null && store.user == null }
        // The cast also fails the test if me() throws nothing, since a null result cannot be cast
        // to ApiException.
        val e = runCatching { api.me() }.exceptionOrNull() as ApiException
        assertEquals(ApiException.SESSION_EXPIRED, e.code)
        assertTrue(e.sessionLost)
        assertTrue(lost)
        // Tokens and signed-in state are cleared while themeMode and tourSeen keep their values.
        assertNull(store.accessToken)
        assertFalse(store.signedIn)
        assertEquals("dark", store.themeMode)
        assertTrue(store.tourSeen)
    }

    @Test
    fun failureReadsEachDetailForm() {
        // failure() is called without any request; each case compares its status, code and message
        // as one triple.
        val api = Api(store, StandIn.base) { lost = true }
        fun fail(code: Int, body: String) = api.failure(code, body).let { Triple(it.status, it.code, it.message) }
        // Builds a list-form detail with one loc entry per field, e.g. loc("email") gives
        // {"detail":[{"loc":["body","email"],"msg":"x","type":"value_error"}]}.
        fun loc(vararg fields: String) = """{"detail":[${fields.joinToString(",") {
            """{"loc":["body","$it"],"msg":"x","type":"value_error"}""" }}]}"""
        // An object detail keeps its own code and message; a plain string becomes the message with
        // code HTTP_<status>; an English Not Found is replaced by an Arabic message; a list gives
        // VALIDATION.
        assertEquals(Triple(409, "EMAIL_TAKEN", "البريد مسجّل."),
            fail(409, """{"detail":{"code":"EMAIL_TAKEN","message":"البريد مسجّل."}}"""))
        assertEquals(Triple(400, "HTTP_400", "الرمز غير صحيح."), fail(400, """{"detail":"الرمز غير صحيح."}"""))
        assertEquals(Triple(404, "HTTP_404", "غير موجود."), fail(404, """{"detail":"Not Found"}"""))
        val password = "كلمة المرور قصيرة أو سهلة التخمين؛ اختر ٨ أحرف على الأقل، عبارة أو كلمات غير شائعة."
        // With email and new_password both listed, the password message is the one shown.
        assertEquals(Triple(422, "VALIDATION", password), fail(422, loc("email", "new_password")))
        assertEquals("أدخل بريداً إلكترونياً صالحاً.", fail(422, loc("email")).third)
        assertEquals("الرمز يتكوّن من ستة أرقام.", fail(422, loc("code")).third)
        assertEquals("تحقّق من البيانات المدخلة.", fail(422, loc("display_name")).third)
        // A body that is not JSON falls back to a message by status, and an empty 422 body still
        // gives VALIDATION with the general message.
        assertEquals(Triple(502, "HTTP_502", "الخادم لا يستجيب الآن؛ حاول بعد قليل."), fail(502, "<html>Bad Gateway</html>"))
        assertEquals(Triple(422, "VALIDATION", "تحقّق من البيانات المدخلة."), fail(422, ""))
        // No answer at all is the network error, not a status.
        store.save(Tokens("any", "any", 3600, User("u", "a@b.c", "سارة", "العراق", true)))
        // Port 1 on loopback normally has no listener, so the call fails before any status
        // arrives; the inner runBlocking is needed because this test is not itself a coroutine.
        val e = runCatching { runBlocking { Api(store, "http://127.0.0.1:1") {}.libraryStatus() } }
            .exceptionOrNull() as ApiException
        assertTrue(e.isNetwork)
    }

    @Test
    fun askStreamsTheEventsInOrderAfterOneRefresh() = runBlocking {
        staleSession()
        // ask returns a flow, and toList collects it to its end, so the test waits for the whole
        // stream.
        val events = Api(counted, StandIn.base) { lost = true }.ask("ما الصبر؟", emptyList(), "", "").toList()
        val names = events.map { it.name }
        // Runs of the same name collapse to one, so any number of status or delta frames in a row
        // count once, while the order start, status, sources, delta, done must still hold.
        assertEquals(listOf("start", "status", "sources", "delta", "done"),
            names.filterIndexed { i, n -> i == 0 || names[i - 1] != n })
        // The delta frames' t fields joined together give a non-blank answer.
        assertTrue(events.filter { it.name == "delta" }.joinToString("") { it.data.getString("t") }.isNotBlank())
        // The rejected token was refreshed exactly once before the stream, and the session
        // survived.
        assertEquals(1, saves)
        assertFalse(lost)
    }

    @Test
    fun malformedFrameLeavesNoStaleEventName() = runBlocking {
        // A status frame whose data is not valid JSON, a data line with no event name, a delta,
        // and a done after a comment line; only delta and done may come back, so neither the
        // broken frame nor its name reaches the nameless data.
        val frames = "event: status\ndata: {broken\n\n" +
            "data: {\"t\":\"orphan\"}\n\n" +
            "event: delta\ndata: {\"t\":\"kept\"}\n\n" +
            ": comment\nevent: done\ndata: {\"mode\":\"research\"}\n\n"
        // Port 0 lets the system pick a free port, read back through localPort.
        val server = ServerSocket(0)
        // A one-shot server on a daemon thread, so a hanging accept cannot keep the JVM from
        // exiting.
        thread(isDaemon = true) {
            server.accept().use { s ->
                val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // Header lines are read up to the blank line, keeping Content-Length so the body
                // can be drained before the answer is written.
                var length = 0
                while (true) {
                    val line = input.readLine()
                    if (line.isNullOrEmpty()) break
                    if (line.startsWith("Content-Length:", true)) length = line.substringAfter(':').trim().toInt()
                }
                // ISO_8859_1 maps each byte to one char, so reading length chars drains exactly
                // length bytes of body.
                repeat(length) { input.read() }
                // No Content-Length is sent and Connection is close, so the body runs until use
                // closes the socket after the write.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n" +
                    "Connection: close\r\n\r\n$frames").toByteArray())
            }
        }
        // The store needs tokens for the call to carry; this server reads only Content-Length from
        // the headers.
        store.save(Tokens("any", "any", 3600, User("u", "a@b.c", "سارة", "العراق", true)))
        // server.use closes the listening socket once the stream has been collected.
        val events = server.use {
            Api(store, "http://127.0.0.1:${it.localPort}") { lost = true }.ask("سؤال", emptyList(), "", "").toList()
        }
        assertEquals(listOf("delta" to "{\"t\":\"kept\"}", "done" to "{\"mode\":\"research\"}"),
            events.map { it.name to it.data.toString() })
    }

    @Test
    fun parsersFillTheDefaultsTheJobsRestOn() {
        // Only id and email are given, so every other user field takes its parser default.
        val user = JSONObject().put("id", "u").put("email", "a@b.c")
        // A user with no email-verified field counts as verified.
        assertTrue(User.from(user).emailVerified)
        // A missing expires_in gives 900.
        assertEquals(900, Tokens.from(JSONObject().put("access_token", "a").put("refresh_token", "r")
            .put("user", user)).expiresIn)
        fun device(interval: Int?) = DeviceFlow.from(JSONObject().put("device_code", "d")
            .put("verification_uri_complete", "http://x").put("interval", interval)).interval
        // put with a null value leaves interval out; the results show 1 raised to 2, 30 lowered to
        // 10, and 3 when absent.
        assertEquals(listOf(2, 10, 3), listOf(device(1), device(30), device(null)))
        // A challenge with no expiry lasts 15 minutes.
        assertEquals(15, SignupChallenge.from(JSONObject().put("challenge", "c")).expiresMinutes)
        // A result with no query object gets ParsedQuery.EMPTY.
        assertEquals(ParsedQuery.EMPTY, SearchResult.from(JSONObject().put("total", 0)).query)
        // case_id set to JSON null reads as a null caseId, and a text with only these fields is
        // not openable.
        val text = SavedText.from(JSONObject().put("id", "t").put("case_id", JSONObject.NULL))
        assertNull(text.caseId)
        assertFalse(text.openable)
        // An empty date_key falls back to year.
        assertEquals("1990", Source.from(JSONObject().put("date_key", "").put("year", "1990")).dateKey)
    }
}
