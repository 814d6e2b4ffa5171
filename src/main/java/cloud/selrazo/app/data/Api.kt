/*
 * Wraps the app's JSON backend over HttpURLConnection. Most public calls build a JSON body, go
 * through send, and then parse the reply on Dispatchers.Default via read. Authenticated calls get
 * a bearer from token(). It returns the stored access token while it is valid, and otherwise
 * refreshes under refreshLock so that concurrent callers share one refresh. On a 401, send retries
 * once with a forced refresh; if the refresh itself is rejected, lost() clears the TokenStore and
 * calls onSessionLost. Non-2xx replies become ApiException through failure, I/O errors through
 * network, and unparsable bodies through unreadable.
 */
package cloud.selrazo.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * طبقة الشبكة: النداءات الموثّقة تحمل رمز النفاذ؛ وعند 401 يُجدَّد مرة واحدة
 * ويُعاد النداء، والمتزامن ينتظر التجديد الواحد لا أن يطلقه مراراً.
 */
class Api(
    private val session: TokenStore,
    private val base: String = Config.API,
    private val onSessionLost: () -> Unit,
) {
    // ── مصادقة ──────────────────────────────────────────────────────────
    suspend fun login(email: String, password: String): Tokens =
        post("/auth/login", JSONObject().put("email", email.trim())
            .put("password", password), auth = false).let { read { signIn(it) } }

    /**
     * The refresh token is read before clear() so the caller can still revoke it on the server;
     * the result is null when none was stored.
     */
    suspend fun forget(): String? = withContext(Dispatchers.IO) {
        val refresh = session.refreshToken
        session.clear()
        refresh
    }

    /**
     * Sent without a bearer because the local session may already be cleared; runCatching discards
     * any exception, network errors included.
     */
    suspend fun revoke(refresh: String) {
        runCatching {
            post("/auth/logout", JSONObject().put("refresh_token", refresh), auth = false)
        }
    }

    /**
     * When forget() returns null, no request is sent at all.
     */
    suspend fun logout() {
        // محلي أولاً ثم إلغاء الرمز لدى الخادم؛ فشل الإلغاء يُتجاهل.
        forget()?.let { revoke(it) }
    }

    /**
     * The email is trimmed here and in the other auth calls so that stray spaces don't change the
     * address; the result is the reply's message field.
     */
    suspend fun forgotPassword(email: String): String =
        post("/auth/forgot-password",
            JSONObject().put("email", email.trim()), auth = false).str("message")

    /**
     * The email and code are trimmed but the password is sent verbatim, so leading or trailing
     * spaces stay part of it.
     */
    suspend fun resetPassword(email: String, code: String, password: String): String =
        post("/auth/reset-password", JSONObject()
            .put("email", email.trim()).put("code", code.trim())
            .put("new_password", password), auth = false).str("message")

    // ── إنشاء حساب ───────────────────────────────────────────────────────
    suspend fun signupStart(email: String) =
        post("/auth/signup/start", JSONObject().put("email", email.trim()), auth = false)
            .let { read { SignupChallenge.from(it) } }

    /**
     * The reply is parsed the same way as signupStart, so the caller receives a fresh
     * SignupChallenge.
     */
    suspend fun signupResend(challenge: String) =
        post("/auth/signup/resend", JSONObject().put("challenge", challenge), auth = false)
            .let { read { SignupChallenge.from(it) } }

    /**
     * The reply body is discarded; success only means send did not throw for a non-2xx status.
     */
    suspend fun signupVerify(challenge: String, code: String) {
        post("/auth/signup/verify", JSONObject()
            .put("challenge", challenge).put("code", code.trim()), auth = false)
    }

    /**
     * signIn saves the returned tokens, so the user is logged in as soon as this returns.
     */
    suspend fun signupComplete(challenge: String, name: String, country: String,
                               password: String): Tokens =
        post("/auth/signup/complete", JSONObject().put("challenge", challenge)
            .put("display_name", name).put("country", country)
            .put("password", password), auth = false).let { read { signIn(it) } }

    // ── دخول الجهاز ─────────────────────────────────────────────────────
    suspend fun deviceStart() =
        post("/auth/device/start",
            JSONObject().put("client_id", Config.CLIENT_ID), auth = false)
            .let { read { DeviceFlow.from(it) } }

    /** المعتمد يُعيد الرموز، والانتظار يُعيد null (يكمل الاقتراع). */
    suspend fun devicePoll(deviceCode: String): Tokens? {
        // Uses raw rather than send, because send would treat 202 as an ordinary success; no
        // bearer is attached.
        val (code, text) = raw("POST", "/auth/device/token",
            JSONObject().put("device_code", deviceCode).put("client_id", Config.CLIENT_ID), null)
        // Order matters: 202 must be checked before the 200..299 range, since when takes the first
        // match. For example, 202 gives null (keep polling), 200 saves and returns tokens, and 400
        // throws a failure.
        return when (code) {
            202 -> null
            in 200..299 -> read { signIn(JSONObject(text)) }
            else -> throw failure(code, text)
        }
    }

    // ── الحساب ───────────────────────────────────────────────────────────
    suspend fun me(): User = get("/users/me").let { read { User.from(it).also { u -> session.user = u } } }

    /**
     * Like me(), this caches the returned User in session.user.
     */
    suspend fun updateProfile(name: String, country: String): User =
        send("PATCH", "/users/me",
            JSONObject().put("display_name", name).put("country", country))
            .let { read { User.from(it).also { u -> session.user = u } } }

    /**
     * Parsed on the caller's dispatcher outside read, so a JSONException here is not turned into
     * unreadable.
     */
    suspend fun countries(): List<String> =
        get("/users/countries").optJSONArray("countries").strings()

    // ── المكتبة ───────────────────────────────────────────────────────────
    suspend fun libraryStatus() = get("/library/status").let { read { LibraryStatus.from(it) } }

    /**
     * The path is percent-encoded into the query string by enc.
     */
    suspend fun folder(path: String) =
        get("/library/folders?path=${enc(path)}").let { read { FolderNode.from(it) } }

    /**
     * offset pages through results; the filter fields come from searchBody, which is shared with
     * searchNames.
     */
    suspend fun search(q: String, folder: String, exclude: Collection<String>,
                       sort: String, offset: Int) =
        post("/library/search",
            searchBody(q, folder, exclude).put("sort", sort).put("offset", offset))
            .let { read { SearchResult.from(it) } }

    /** أسماء كتبٍ تطابق المعايير، بلا محتوى. */
    suspend fun searchNames(q: String, folder: String, exclude: Collection<String>): List<String> =
        post("/library/search/names", searchBody(q, folder, exclude))
            .optJSONArray("names").strings()

    /**
     * enc also encodes '/', so an id cannot add path segments.
     */
    suspend fun document(id: String) =
        get("/library/documents/${enc(id)}").let { read { Document.from(it) } }

    /** قُطَع بمحيطها؛ كل قطعة تحمل موضع التطابق (-1 إن لم يوجد). */
    suspend fun snippets(id: String, q: String): List<Snippet> =
        get("/library/documents/${enc(id)}/snippets?q=${enc(q)}").let {
            // Parsing runs inside read, so malformed snippet JSON surfaces as unreadable(200).
            read {
                // optInt defaults start to 0 and match to -1 when the keys are missing.
                it.optJSONArray("snippets").objects().map { s ->
                    Snippet(s.optInt("start"), s.str("text"), s.optInt("match", -1))
                }
            }
        }

    /**
     * exclude is copied into a JSONArray in iteration order, duplicates included.
     */
    private fun searchBody(q: String, folder: String, exclude: Collection<String>) =
        JSONObject().put("q", q).put("folder", folder)
            .put("exclude", JSONArray(exclude.toList()))

    // ── المحفوظات ─────────────────────────────────────────────────────────
    suspend fun saved() = get("/saved").let { read { SavedState.from(it) } }

    /**
     * Both id and title are taken from the reply's case object, and the third field is set to 0.
     */
    suspend fun createCase(title: String) =
        post("/saved/cases", JSONObject().put("title", title))
            .let { read { SavedCase(it.getJSONObject("case").str("id"),
                it.getJSONObject("case").str("title"), 0) } }

    /**
     * Returns nothing; only a non-2xx status is reported, by an exception.
     */
    suspend fun renameCase(id: String, title: String) {
        send("PATCH", "/saved/cases/${enc(id)}", JSONObject().put("title", title))
    }

    suspend fun deleteCase(id: String) {
        send("DELETE", "/saved/cases/${enc(id)}", null)
    }

    /**
     * When caseId is null the case_id key is left out entirely, unlike moveText, which sends an
     * explicit null.
     */
    suspend fun saveText(title: String, content: String, caseId: String?,
                         docId: String, position: Int) =
        post("/saved/texts", JSONObject().put("title", title).put("content", content)
            .put("doc_id", docId).put("position", position)
            .apply { if (caseId != null) put("case_id", caseId) })
            .let { read { SavedText.from(it.getJSONObject("text")) } }

    suspend fun renameText(id: String, title: String) {
        send("PATCH", "/saved/texts/${enc(id)}", JSONObject().put("title", title))
    }

    /** نقلٌ صريح لا إسقاط؛ case_id فارغ يُخرج النص من ملفّه. */
    suspend fun moveText(id: String, caseId: String?) {
        // JSONObject.NULL is needed because org.json's put with a null value removes the key
        // instead of sending null.
        send("PATCH", "/saved/texts/${enc(id)}",
            JSONObject().put("move", true).put("case_id", caseId ?: JSONObject.NULL))
    }

    suspend fun deleteText(id: String) {
        send("DELETE", "/saved/texts/${enc(id)}", null)
    }

    // ── المساعد SSE ───────────────────────────────────────────────────────
    /** بثّ أحداث المساعد؛ يُغلق الاتصال عند إلغاء التجميع. */
    fun ask(question: String, history: List<Pair<String, String>>,
            docId: String, conversationId: String): Flow<AskEvent> = flow {
        // askFlow retries once on 401 and disconnects the stream when collection is cancelled.
        askFlow(this@Api, history, question, docId.ifBlank { null }, conversationId)
    }.flowOn(Dispatchers.IO)

    /**
     * Like countries, this is parsed outside read on the caller's dispatcher.
     */
    suspend fun conversations(): List<ConversationSummary> =
        get("/library/assistant/conversations").optJSONArray("conversations")
            .objects().map { ConversationSummary.from(it) }

    suspend fun conversation(id: String) =
        get("/library/assistant/conversations/${enc(id)}").let { read { ConversationDetail.from(it) } }

    suspend fun deleteConversation(id: String) {
        send("DELETE", "/library/assistant/conversations/${enc(id)}", null)
    }

    suspend fun quota() = get("/library/assistant/quota").let { read { Quota.from(it) } }

    // ── شبكة ──────────────────────────────────────────────────────────────
    /** يُولَّد رمز حامل بحسب الحاجة، مع إعادة واحدة عند 401. */
    private suspend fun get(path: String): JSONObject = send("GET", path, null)

    private suspend fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        send("POST", path, body, auth)

    /** يُعيد نداءً واحداً بعد التجديد عند 401؛ المتزامن ينتظر تجديداً واحداً. */
    private suspend fun send(method: String, path: String, body: JSONObject?,
                             auth: Boolean = true): JSONObject {
        // token() may itself refresh, or throw the session-lost error, before any request is made.
        val tokenAtStart = if (auth) token() else null
        var (code, text) = raw(method, path, body, tokenAtStart)
        // Only one retry: if the retried call also gets a 401, it falls through to failure.
        // Unauthenticated calls never retry.
        if (auth && code == 401) {
            // force skips the validity check; token()'s lock still returns another coroutine's
            // fresh token instead of refreshing twice.
            val result = raw(method, path, body, token(force = true))
            code = result.first
            text = result.second
        }
        if (code !in 200..299) throw failure(code, text)
        // An empty body, as from a DELETE, becomes "{}" so that callers ignoring the reply still
        // succeed.
        return withContext(Dispatchers.Default) {
            try {
                JSONObject(text.ifBlank { "{}" })
            } catch (e: JSONException) {
                // The real HTTP status is kept in the error, unlike read, which always reports
                // 200.
                throw unreadable(code)
            }
        }
    }

    /** التحليل على خيط الحساب؛ الشبكة تأخذ خيطها داخل raw() لا هنا. */
    private suspend fun <T> read(block: () -> T): T =
        withContext(Dispatchers.Default) {
            try {
                block()
            } catch (e: JSONException) {
                throw unreadable(200)
            }
        }

    internal fun unreadable(code: Int) = ApiException(code, "BAD_RESPONSE",
        "ردّ الخادم غير مفهوم؛ حاول بعد قليل.")

    // ── الجوهر ────────────────────────────────────────────────────────────
    private val refreshLock = Mutex()

    /** يُعيد رمزاً صالحاً؛ ينتظر التجديد المتزامن بدل أن يطلقه مرتين. */
    internal suspend fun token(force: Boolean = false): String {
        // Fast path without the lock: a stored, still-valid token is returned as is.
        if (!force) session.accessToken?.takeIf { session.accessValid() }?.let { return it }
        // A snapshot taken before waiting for the lock, used to detect a refresh made meanwhile.
        val hadToken = session.accessToken
        refreshLock.withLock {
            // غيره جدّد بينما كنا ننتظر القفل — نُعيد رمزه.
            session.accessToken?.takeIf {
                it != hadToken && session.accessValid()
            }?.let { return it }
            // NonCancellable lets the refresh request and the saving of its tokens finish even if
            // the calling coroutine is cancelled part-way.
            return withContext(NonCancellable + Dispatchers.IO) {
                // With no refresh token there is nothing to refresh with, so the session is
                // treated as lost.
                val refresh = session.refreshToken ?: throw lost()
                val (code, text) = raw("POST", "/auth/refresh",
                    JSONObject().put("refresh_token", refresh), null)
                // Only 401 and 403 end the session; any other error, such as a 500, is thrown and
                // the stored tokens are kept.
                when (code) {
                    in 200..299 -> try {
                        // signIn stores the new token pair before the access token is returned.
                        signIn(JSONObject(text)).access
                    } catch (e: JSONException) {
                        throw unreadable(code)
                    }
                    401, 403 -> throw lost()
                    else -> throw failure(code, text)
                }
            }
        }
    }

    /**
     * Building this error has side effects: each call clears the store and notifies onSessionLost.
     */
    private fun lost(): ApiException {
        session.clear()
        onSessionLost()
        return ApiException(401, ApiException.SESSION_EXPIRED,
            "انتهت جلستك؛ سجّل الدخول من جديد.")
    }

    /**
     * Code 0 marks a failure in which no HTTP status was received.
     */
    internal fun network() = ApiException(0, "NETWORK",
        "تعذّر الاتصال بالخادم. تحقّق من اتصالك بالإنترنت ثم أعد المحاولة.")

    /** يحفظ الرموز المستلمة في الجلسة ويُعيدها. */
    private fun signIn(body: JSONObject): Tokens =
        Tokens.from(body).also { session.save(it) }

    /**
     * Returns the status and body for every status code; only IOException is converted, into
     * network().
     */
    private suspend fun raw(method: String, path: String, body: JSONObject?,
                            token: String?): Pair<Int, String> = withContext(Dispatchers.IO) {
        val connection = try {
            connect(method, path, body, token)
        } catch (e: IOException) {
            throw network()
        }
        try {
            val code = connection.responseCode
            // errorStream can be null, for example with an empty error body, in which case the
            // text becomes "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            code to text
        } catch (e: IOException) {
            throw network()
        } finally {
            // disconnect runs in finally, so the connection is released on success and on failure
            // alike.
            connection.disconnect()
        }
    }

    /**
     * Uses a 90-second read timeout for the event stream instead of the 30-second default; the
     * returned connection is left open for the caller to read and close.
     */
    internal fun openAsk(body: JSONObject, token: String): HttpURLConnection =
        try {
            connect("POST", "/library/ask", body, token, "text/event-stream", 90_000)
        } catch (e: IOException) { throw network() }

    private fun connect(method: String, path: String, body: JSONObject?, token: String?,
                        accept: String = "application/json",
                        readTimeout: Int = 30_000): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            this.readTimeout = readTimeout
            // With redirects off, a 3xx reaches send as a non-2xx status and becomes a failure.
            instanceFollowRedirects = false
            setRequestProperty("Accept", accept)
            setRequestProperty("User-Agent", "LibraryAndroid/$APP_VERSION")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body opens the connection, so connection errors surface here as
                // IOException.
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }

    internal fun failure(code: Int, text: String): ApiException {
        // detail may be an object, a string, an array or absent; text that is not JSON gives null
        // and the generic message.
        val detail = runCatching { JSONObject(text).opt("detail") }.getOrNull()
        val generic = when (code) {
            401 -> "جلستك غير صالحة؛ سجّل الدخول من جديد."
            403 -> "هذا الإجراء غير مسموح."
            404 -> "غير موجود."
            422 -> "تحقّق من البيانات المدخلة."
            429 -> "عدد الطلبات كبير؛ حاول بعد قليل."
            in 500..599 -> "الخادم لا يستجيب الآن؛ حاول بعد قليل."
            else -> "تعذّر إتمام الطلب."
        }
        return when (detail) {
            is JSONObject -> ApiException(code,
                detail.str("code").ifBlank { "HTTP_$code" },
                detail.str("message").ifBlank { generic })
            is String -> ApiException(code, "HTTP_$code",
                detail.takeIf { it.any { ch -> ch.code in 0x0600..0x06FF } } ?: generic)
            is JSONArray -> {
                // Gathers the loc entries of each validation error; for example,
                // [{"loc":["body","email"]}] yields the email message. Password fields are checked
                // first.
                val fields = detail.objects().flatMap { it.optJSONArray("loc").strings() }
                val message = when {
                    fields.any { it == "new_password" || it == "password" } ->
                        "كلمة المرور قصيرة أو سهلة التخمين؛ اختر ٨ أحرف على الأقل، عبارة أو كلمات غير شائعة."
                    fields.contains("email") -> "أدخل بريداً إلكترونياً صالحاً."
                    fields.contains("code") -> "الرمز يتكوّن من ستة أرقام."
                    else -> generic
                }
                ApiException(code, "VALIDATION", message)
            }
            else -> ApiException(code,
                if (code == 422) "VALIDATION" else "HTTP_$code", generic)
        }
    }

    /**
     * URLEncoder form-encodes spaces as '+', so they are rewritten as %20; for example, "a b/c"
     * becomes "a%20b%2Fc".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        // Sent in every request's User-Agent header.
        const val APP_VERSION = "0.4.0"
    }
}
