package cloud.selrazo.app

import androidx.test.core.app.ApplicationProvider
import cloud.selrazo.app.data.SessionStore
import cloud.selrazo.app.data.Tokens
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts the library server stand-in (stubs/library_server.py) once for the test JVM, points the
 * app at it through the "library.api" setting, and reads the codes it "mails" from its output.
 */
object StandIn {
    private val mail: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val base: String by lazy {
        val p = ProcessBuilder("python3", "stubs/library_server.py", "--port", "0", "--day-limit", "3")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val port = out.readLine().removePrefix("PORT ").trim()
        thread(isDaemon = true) { out.forEachLine { if (it.startsWith("MAIL ")) mail += it } }
        "http://127.0.0.1:$port/api/v1"
    }

    /** Starts a stand-in of its own with [flags] and returns its API base. */
    fun start(vararg flags: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/library_server.py", "--port", "0") + flags)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return "http://127.0.0.1:${p.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()}/api/v1"
    }

    /** The last code mailed to [email] for [purpose] ("signup" or "reset"). */
    fun code(email: String, purpose: String): String {
        repeat(200) {
            synchronized(mail) { mail.lastOrNull { it.startsWith("MAIL $email $purpose ") } }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(50)
        }
        error("no $purpose code for $email")
    }

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to text
    }

    /** Creates an account through the stand-in's signup and returns its tokens. */
    fun account(email: String, password: String = PASSWORD, name: String = "سارة"): JSONObject {
        val challenge = JSONObject(call("POST", "/auth/signup/start", JSONObject().put("email", email)).second)
            .getString("challenge")
        call("POST", "/auth/signup/verify", JSONObject().put("challenge", challenge).put("code", code(email, "signup")))
        return JSONObject(call("POST", "/auth/signup/complete", JSONObject().put("challenge", challenge)
            .put("display_name", name).put("country", "العراق").put("password", password)).second)
    }

    const val PASSWORD = "kalimat-sirr-7"
    private var serial = 0
    fun email() = "user${System.nanoTime()}-${serial++}@example.org"
}

/**
 * Runs before the activity starts: points the app at the stand-in and prepares the device, with
 * the tour seen and, when [signedIn], a fresh account's session stored.
 */
class Device(private val signedIn: Boolean = true, private val tourSeen: Boolean = true) : ExternalResource() {
    val email = StandIn.email()
    lateinit var tokens: JSONObject
    val access: String get() = tokens.getString("access_token")

    override fun before() {
        allowPatch()
        System.setProperty("library.api", StandIn.base)
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        if (tourSeen) { store.tourSeen = true; store.lastVersion = "0.4.0" }
        if (signedIn) { tokens = StandIn.account(email); store.save(Tokens.from(tokens)) }
    }
}

/**
 * Under Robolectric the app's HttpURLConnection is the JDK's, which refuses PATCH (Android's accepts it):
 * the host is made to accept it in the place of TRACE, which nothing uses.
 */
@Suppress("UNCHECKED_CAST")
private fun allowPatch() {
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

typealias Ui = androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>

/** Lets the 5 s splash (the model's delay on the main looper) run out. */
fun Ui.pastSplash() {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5_500))
    waitForIdle()
}

/** Waits (real time, the stand-in answers over HTTP) until [text] shows. */
fun Ui.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) {
        onAllNodes(androidx.compose.ui.test.hasText(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }
