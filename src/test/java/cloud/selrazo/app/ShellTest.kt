/*
 * Tests the app shell and account flows end to end under Robolectric. These cover the intro tour
 * and what's-new notice, token refresh and lost sessions, logout, back navigation, reload on
 * resume, and email sign-in, signup and password reset. They also cover browser sign-in. Every
 * class runs Device first, an optional prepare rule next to adjust the session store or the
 * library.api property, and the activity rule last. Helpers wait for a node before acting, since
 * screens arrive after fades or server replies. Relay sits between the app and StandIn and can
 * drop connections to mimic a lost network.
 */
package cloud.selrazo.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cloud.selrazo.app.data.SessionStore
import cloud.selrazo.app.data.Tokens
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config

/** A rule that runs [block] after [Device] and before the activity starts. */
private fun prepare(block: () -> Unit) = object : ExternalResource() { override fun before() = block() }

/**
 * A getter, so each use builds a new SessionStore over the application context rather than keeping
 * one instance.
 */
private val store get() = SessionStore(ApplicationProvider.getApplicationContext<Context>())

/** The node once it shows: screens come in after a fade or a server's answer. */
private fun Ui.find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    // Waits up to 10 s for at least one match; onNode then fails if several nodes match.
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onNode(matcher)
}

/**
 * Finds the text field whose merged texts include label, then replaces its whole content with
 * value.
 */
private fun Ui.field(label: String, value: String) =
    find(hasSetTextAction() and hasText(label)).performTextReplacement(value)

/**
 * Requiring a click action keeps plain text with the same words from matching.
 */
private fun Ui.tap(text: String) = find(hasText(text) and hasClickAction()).performClick()

private fun Ui.profile() = find(hasContentDescription("الملف الشخصي")).performClick()

/**
 * Goes through the OnBackPressedDispatcher, so the app's registered back callbacks run; when none
 * is enabled the activity finishes, as the last step of backPopsTheScreen shows.
 */
private fun Ui.back() = activity.onBackPressedDispatcher.onBackPressed()

/** Stores the session with an access token the server rejects, and with [refresh] a rejected refresh token too. */
private fun rejected(tokens: JSONObject, refresh: Boolean) = store.save(Tokens.from(JSONObject(tokens.toString())
    .put("access_token", "rejected").apply { if (refresh) put("refresh_token", "rejected") }))

private const val READY = "المكتبة جاهزة للبحث"
private const val LOGIN = "مرحباً بعودتك"
private const val EMAIL = "البريد الإلكتروني"
private const val CODE = "رمز التحقق (٦ أرقام)"

/** A code mailed to [email] after [old]. */
private fun fresh(email: String, purpose: String, old: String): String {
    // Polls up to 200 times, 50 ms apart (about 10 s), returning the first code that differs from
    // old, so a resend is not read before its new code exists.
    repeat(200) { StandIn.code(email, purpose).let { if (it != old) return it }; Thread.sleep(50) }
    // error throws IllegalStateException and fails the test when no new code came.
    error("no new $purpose code for $email")
}

/** Login → signup → the code step. */
private fun Ui.toSignupCode(email: String) {
    pastSplash()
    tap("إنشاء حساب جديد")
    field(EMAIL, email)
    tap("أرسل رمز التحقق")
    // Returns only once the code step shows, so the caller can read the code StandIn issued.
    waitForText("تحقّق من بريدك")
}

/**
 * A 1200 dp screen height gives these tall screens room without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TourTest {
    /**
     * Signed out with the tour unseen, so the tour opens after the splash.
     */
    @get:Rule(order = 0) val device = Device(signedIn = false, tourSeen = false)
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun nextTurnsThePagesAndStartOnTheLastEndsTheTour() {
        ui.pastSplash()
        ui.tap("التالي")
        ui.waitForText("اقرأ، وحدّد ما تريد")
        // Each page replaces the previous one, so the first page's title is gone.
        ui.onNodeWithText("ابحث في المكتبة كلّها").assertDoesNotExist()
        ui.tap("التالي"); ui.tap("التالي")
        ui.waitForText("حساب واحد في كل مكان")
        // The last page hides skip and offers the start button instead of next.
        ui.onNodeWithText("تخطّي").assertDoesNotExist()
        ui.tap("ابدأ")
        ui.waitForText(LOGIN)
        // Ending the tour must persist tourSeen, read here through a fresh store.
        assertTrue(store.tourSeen)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class UpdatedTourTest {
    @get:Rule(order = 0) val device = Device(signedIn = true, tourSeen = false)
    /**
     * An older lastVersion before launch makes the what's-new notice due, but it waits until the
     * tour is closed.
     */
    @get:Rule(order = 1) val prepared = prepare { store.lastVersion = "0.3.0" }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun backEndsTheTourThenWhatsNewShowsOnceAndSkipEndsTheTourFromProfile() {
        ui.pastSplash()
        ui.waitForText("ابحث في المكتبة كلّها")
        ui.onNodeWithText("ما الجديد").assertDoesNotExist()
        ui.back()
        ui.waitForText("ما الجديد")
        ui.tap("حسناً")
        ui.waitForIdle()
        ui.onNodeWithText("ما الجديد").assertDoesNotExist()
        // Dismissing stores the current version, so the notice shows only once.
        assertEquals("0.4.0", store.lastVersion)
        ui.profile()
        ui.tap("الجولة التعريفية")
        ui.waitForText("ابحث في المكتبة كلّها")
        ui.tap("تخطّي")
        ui.waitForText("ملفي الشخصي")
    }
}

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @get:Rule(order = 0) val device = Device()
    /**
     * Only the access token is replaced, so the first authorized call fails while the stored
     * refresh token still works.
     */
    @get:Rule(order = 1) val prepared = prepare { rejected(device.tokens, refresh = false) }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheSessionSurvivesARestart() {
        ui.pastSplash()
        ui.waitForText(READY)
        // The stored access token is no longer the rejected one, so the refreshed token was saved.
        assertNotEquals("rejected", store.accessToken)
        // recreate restarts the activity, and the session must come back from the store without a
        // login screen.
        ui.activityRule.scenario.recreate()
        ui.waitForText(READY)
        ui.onNodeWithText(LOGIN).assertDoesNotExist()
        assertTrue(store.signedIn)
    }
}

@RunWith(RobolectricTestRunner::class)
class LostSessionTest {
    @get:Rule(order = 0) val device = Device()
    /**
     * Both tokens are rejected, so the refresh fails too and the app must sign out.
     */
    @get:Rule(order = 1) val prepared = prepare { rejected(device.tokens, refresh = true) }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun aRejectedRefreshSignsOutWithTheNotice() {
        ui.pastSplash()
        ui.waitForText("انتهت جلستك؛ سجّل الدخول من جديد.")
        ui.waitForText(LOGIN)
        assertFalse(store.signedIn)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ShellTest {
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun logoutAsksThenRevokesTheSessionOnTheServer() {
        ui.pastSplash()
        ui.profile()
        ui.tap("تسجيل الخروج")
        // Cancel closes the confirmation without signing out.
        ui.tap("إلغاء")
        ui.onNodeWithText("تسجيل الخروج؟").assertDoesNotExist()
        ui.tap("تسجيل الخروج")
        ui.tap("خروج")
        ui.waitForText(LOGIN)
        assertFalse(store.signedIn)
        // Polls StandIn for up to 10 s until the old access token gets 401, since revocation may
        // finish after the login screen shows.
        ui.waitUntil(10_000) { StandIn.call("GET", "/users/me", token = device.access).first == 401 }
    }

    @Test
    fun changePasswordSignsOutIntoTheForgotFlow() {
        ui.pastSplash()
        ui.profile()
        ui.tap("تغيير كلمة المرور")
        ui.tap("متابعة")
        ui.waitForText("اطلب رمزاً على بريدك لتغيير كلمة المرور.")
        // The forgot flow opens with the account's email already in the field.
        ui.onNode(hasSetTextAction() and hasText(device.email)).assertExists()
        assertFalse(store.signedIn)
    }

    @Test
    fun backPopsTheScreenThenReturnsHomeThenLeaves() {
        ui.pastSplash()
        ui.waitForText(READY)
        ui.tap("المحتويات")
        ui.profile()
        ui.waitForText("ملفي الشخصي")
        // The first back pops the profile and returns to the contents tab, not home.
        ui.back(); ui.waitForIdle()
        ui.onNodeWithText("ملفي الشخصي").assertDoesNotExist()
        ui.onNodeWithText(READY).assertDoesNotExist()
        ui.back()
        ui.waitForText(READY)
        // On home, back is no longer handled by the app, so the activity finishes.
        ui.back()
        assertTrue(ui.activity.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    /**
     * Created shut, so each connection the app opens at start is dropped.
     */
    private val relay = Relay(open = false)

    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val prepared = prepare { System.setProperty("library.api", relay.base) }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun aLoadThatFailedIsRetriedOnResume() {
        ui.pastSplash()
        ui.waitForText("تعذّر الاتصال بالخادم. تحقّق من اتصالك بالإنترنت ثم أعد المحاولة.")
        relay.open = true
        // Moving to STARTED and back to RESUMED pauses and resumes the activity, which must retry
        // the failed load.
        ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ui.waitForText(READY)
    }
}

/**
 * A relay to a stand-in ([to], the shared one unless a test points it elsewhere) that, while it is not
 * [open], drops each connection unanswered, as a lost network does.
 */
private class Relay(@Volatile var open: Boolean = true) {
    /**
     * Port 0 takes a free port, with a backlog of 50, bound to loopback only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val base = "http://127.0.0.1:${server.localPort}/api/v1"
    /**
     * Defaults to StandIn.base's port; a test may change it before connecting, to route traffic to
     * another StandIn.
     */
    @Volatile var to = URL(StandIn.base).port
    @Volatile var dropped = 0

    init {
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        thread(isDaemon = true) {
            while (true) {
                val app = server.accept()
                // While shut, each connection is accepted, counted and closed without an answer.
                if (!open) { dropped++; app.close(); continue }
                // Each open connection gets a fresh socket to StandIn and two daemon threads
                // copying bytes each way.
                val stand = Socket(InetAddress.getLoopbackAddress(), to)
                thread(isDaemon = true) { runCatching { app.getInputStream().copyTo(stand.getOutputStream()) } }
                // When StandIn's side ends, both sockets close, which also ends the other copy.
                thread(isDaemon = true) { runCatching { stand.getInputStream().copyTo(app.getOutputStream()) }; app.close(); stand.close() }
            }
        }
    }
}

/** Lets poll intervals pass (the model's delays on the main looper) until [done]. */
private fun Ui.pollUntil(done: () -> Boolean) {
    // Up to 100 rounds. Each advances the main looper's clock by 500 ms so delayed polls fall due,
    // lets Compose settle, and sleeps 100 ms for background threads: about 50 s of looper time in
    // all.
    repeat(100) {
        if (done()) return
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitForIdle(); Thread.sleep(100)
    }
    error("the polling never got there")
}

/**
 * Checks once without waiting, for use inside pollUntil.
 */
private fun Ui.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AuthTest {
    // Signed out, so the login screen follows the splash.
    @get:Rule(order = 0) val device = Device(signedIn = false)
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInShowsTheServersMessageThenStoresTheSession() {
        // Creates the account on StandIn, whose password is StandIn.PASSWORD.
        StandIn.account(device.email)
        ui.pastSplash()
        ui.field(EMAIL, device.email)
        ui.field("كلمة المرور", "not-the-password")
        ui.tap("دخول")
        // A wrong password must show the server's message and keep the user on login.
        ui.waitForText("البريد أو كلمة المرور غير صحيحة.")
        ui.field("كلمة المرور", StandIn.PASSWORD)
        ui.tap("دخول")
        ui.waitForText(READY)
        assertTrue(store.signedIn)
    }

    @Test
    fun signupResendsTheCodeChecksThePasswordLocallyAndSignsIn() {
        ui.toSignupCode(device.email)
        // The first code is read before resending, so fresh can wait for a different one.
        val first = StandIn.code(device.email, "signup")
        ui.tap("أرسل الرمز مجدداً")
        ui.waitForText("أرسلنا رمزاً جديداً إلى بريدك.")
        ui.field(CODE, fresh(device.email, "signup", first))
        ui.tap("تحقّق")
        ui.waitForText("أكمل إنشاء حسابك")
        ui.field("الاسم المعروض", "سارة")
        // Six characters, under the 8 the label asks for, are refused before any request is sent.
        ui.field("كلمة المرور (٨ أحرف على الأقل)", "qasira")
        ui.field("تأكيد كلمة المرور", "qasira")
        ui.tap("إنشاء الحساب")
        ui.waitForText("يجب ألا تقل كلمة المرور عن ٨ أحرف.")
        ui.field("كلمة المرور (٨ أحرف على الأقل)", StandIn.PASSWORD)
        ui.tap("إنشاء الحساب")
        // The confirmation still holds the short value, so the mismatch check fires next.
        ui.waitForText("كلمتا المرور غير متطابقتين.")
        ui.field("تأكيد كلمة المرور", StandIn.PASSWORD)
        ui.tap("إنشاء الحساب")
        // Creating the account signs in directly, shown by the notice and then home.
        ui.waitForText("أُنشئ حسابك. أهلاً بك.")
        ui.waitForText(READY)
    }

    @Test
    fun signupForAnEmailTakenMeanwhileReturnsToLogin() {
        ui.toSignupCode(device.email)
        val code = StandIn.code(device.email, "signup")
        ui.field(CODE, code)
        ui.tap("تحقّق")
        ui.waitForText("أكمل إنشاء حسابك")
        // The same address gets an account elsewhere before this signup completes.
        val other = JSONObject().put("challenge", JSONObject(StandIn.call("POST", "/auth/signup/start",
            JSONObject().put("email", device.email)).second).getString("challenge"))
        // fresh waits for this second signup's own code, which differs from the app's; the same
        // JSON object carries the challenge into verify, then complete.
        StandIn.call("POST", "/auth/signup/verify", other.put("code", fresh(device.email, "signup", code)))
        StandIn.call("POST", "/auth/signup/complete", other.put("display_name", "هدى").put("password", StandIn.PASSWORD))
        ui.field("الاسم المعروض", "سارة")
        ui.field("كلمة المرور (٨ أحرف على الأقل)", StandIn.PASSWORD)
        ui.field("تأكيد كلمة المرور", StandIn.PASSWORD)
        ui.tap("إنشاء الحساب")
        // Completing for an email that now has an account sends the app back to login.
        ui.waitForText(LOGIN)
        ui.onNodeWithText("أكمل إنشاء حسابك").assertDoesNotExist()
    }

    @Test
    fun forgotPasswordChangesThePassword() {
        StandIn.account(device.email)
        ui.pastSplash()
        ui.field(EMAIL, device.email)
        ui.tap("نسيت كلمة المرور؟")
        ui.tap("أرسل الرمز")
        ui.waitForText("كلمة مرور جديدة")
        // The reset purpose selects the code mailed for the forgot flow.
        ui.field(CODE, StandIn.code(device.email, "reset"))
        ui.field("كلمة المرور الجديدة", "kalimat-jadida-9")
        ui.field("تأكيد كلمة المرور", "kalimat-jadida-9")
        ui.tap("غيّر كلمة المرور")
        // After the change, the app returns to login, where only the new password is then used.
        ui.waitForText("تم تغيير كلمة المرور. سجّل الدخول بكلمتك الجديدة.")
        ui.field("كلمة المرور", "kalimat-jadida-9")
        ui.tap("دخول")
        ui.waitForText(READY)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class BrowserSignInTest {
    /**
     * Open by default, so polls pass until a test shuts it.
     */
    private val relay = Relay()

    @get:Rule(order = 0) val device = Device(signedIn = false)
    @get:Rule(order = 1) val prepared = prepare { System.setProperty("library.api", relay.base) }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun aDroppedPollKeepsPollingAndSignsInOnceThePageIsApproved() {
        StandIn.account(device.email)
        ui.pastSplash()
        ui.tap("المتابعة بحساب Google")
        ui.waitForText("أكمل الدخول في المتصفح")
        // The app opened the sign-in page as an ACTION_VIEW intent, whose URL is later approved.
        val opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Shutting the relay until a poll is dropped shows polling continues after a failed round.
        relay.open = false
        ui.pollUntil { relay.dropped > 0 }
        approve(opened.dataString!!)
        relay.open = true
        // Once reopened, the next poll finds the approval and signs in.
        ui.pollUntil { ui.shows(READY) }
    }

    @Test
    fun anExpiredRequestReturnsToLoginWithTheMessage() {
        // Routes the relay to a separate StandIn whose browser sign-in requests expire after 1 s.
        relay.to = URL(shortLivedDevice).port
        ui.pastSplash()
        ui.tap("المتابعة بحساب Google")
        ui.waitForText("أكمل الدخول في المتصفح")
        Thread.sleep(1_500)  // past the 1 s lifetime, whichever clock the model reads
        // The next poll after expiry must show the timeout message, then return to login.
        ui.pollUntil { ui.shows("انتهت مهلة تسجيل الدخول عبر المتصفح؛ حاول من جديد.") }
        ui.waitForText(LOGIN)
    }

    /** Approves on the stand-in's page, as the user would in the browser. */
    private fun approve(page: String) {
        // Posts the form to the page URL without its query; the body carries the text after code=,
        // plus the form-encoded email and password.
        val c = URL(page.substringBefore('?')).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use {
            it.write("code=${page.substringAfter("code=")}&email=${URLEncoder.encode(device.email, "UTF-8")}&password=${StandIn.PASSWORD}".toByteArray())
        }
        // 200 means StandIn accepted the approval.
        assertEquals(200, c.responseCode)
    }

    /**
     * lazy starts that StandIn once, on first use, and shares it across this class's tests.
     */
    companion object {
        /** A stand-in of its own whose browser sign-in requests live 1 s. */
        private val shortLivedDevice: String by lazy { StandIn.start("--device-ttl", "1") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ExpiredChallengeTest {
    @get:Rule(order = 0) val device = Device(signedIn = false)
    /**
     * library.api points at the short-lived StandIn before MainActivity starts.
     */
    @get:Rule(order = 1) val prepared = prepare { System.setProperty("library.api", shortLived) }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun anExpiredChallengeReturnsToTheEmailStep() {
        ui.toSignupCode(device.email)
        Thread.sleep(1_500)  // past the stand-in's 1 s challenge lifetime
        // With the challenge expired, the code's value doesn't matter; the app must return to the
        // email step.
        ui.field(CODE, "123456")
        ui.tap("تحقّق")
        ui.waitForText("مساحة جديدة لبحثك")
        ui.onNodeWithText("تحقّق من بريدك").assertDoesNotExist()
    }

    /**
     * lazy starts this StandIn once, on first use, and shares it across the class.
     */
    companion object {
        /** A stand-in of its own whose signup challenges live 1 s. */
        private val shortLived: String by lazy { StandIn.start("--challenge-ttl", "1") }
    }
}
