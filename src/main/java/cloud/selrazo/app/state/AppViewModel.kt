package cloud.selrazo.app.state

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import cloud.selrazo.app.data.Api
import cloud.selrazo.app.data.ApiException
import cloud.selrazo.app.data.ConversationSummary
import cloud.selrazo.app.data.DeviceFlow
import cloud.selrazo.app.data.DocMeta
import cloud.selrazo.app.data.Document
import cloud.selrazo.app.data.FolderNode
import cloud.selrazo.app.data.LibraryStatus
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Query
import cloud.selrazo.app.data.Quota
import cloud.selrazo.app.data.SavedState
import cloud.selrazo.app.data.SavedText
import cloud.selrazo.app.data.SearchResult
import cloud.selrazo.app.data.SessionStore
import cloud.selrazo.app.data.SignupChallenge
import cloud.selrazo.app.data.Source
import cloud.selrazo.app.data.User
import cloud.selrazo.app.data.arNum
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
// The member of the same name starts the job; the file-level loop it runs is reached by this name.
import cloud.selrazo.app.state.waitForBrowser as pollBrowser

/**
 * The app's single source of truth.
 */
class AppViewModel(app: Application, private val handle: SavedStateHandle) : AndroidViewModel(app) {

    // ---- shell ----------------------------------------------------------
    /** The persisted session and device preferences. */
    private val store = SessionStore(app)

    /** The API seam. When the server rejects the session, the app signs out. */
    internal val api = Api(store, onSessionLost = {
        viewModelScope.launch(Dispatchers.Main) { sessionLost() }
    })

    /** Every coroutine spawned for the current session. [reset] cancels it all. */
    private var sessionJob: Job = SupervisorJob(viewModelScope.coroutineContext[Job])

    /** One-shot notices, drained by the root scaffold. */
    private val _notices = Channel<String>(Channel.BUFFERED)
    val notices: Flow<String> = _notices.receiveAsFlow()

    // ---- observable state (read directly by Compose) --------------------

    // nav
    var tab by mutableStateOf(Tab.Home); private set
    val stack = mutableStateListOf<Screen>()

    // theme / font (device-level)
    var themeMode by mutableStateOf(store.themeMode); private set
    var fontScale by mutableFloatStateOf(store.fontScale); private set

    // onboarding
    var splashDone by mutableStateOf(false); private set
    var tourOpen by mutableStateOf(!store.tourSeen); private set
    /**
     * This shows only when an earlier version was recorded. A fresh install has no version, so it
     * is not shown.
     */
    var whatsNewOpen by mutableStateOf(store.lastVersion != null && store.lastVersion != Api.APP_VERSION); private set

    // auth
    var user by mutableStateOf(if (store.signedIn) store.user else null); private set

    /**
     * Where the sign-in wizard is. A signup step is only reachable with a
     * signup challenge in hand.
     */
    var authStep by mutableStateOf(AuthStep.Login); private set

    var authBusy by mutableStateOf(false); internal set
    var authError by mutableStateOf<String?>(null); internal set
    var authNotice by mutableStateOf<String?>(null); private set
    var authEmail by mutableStateOf(""); private set
    var signup by mutableStateOf<SignupChallenge?>(null); private set
    var deviceFlow by mutableStateOf<DeviceFlow?>(null); private set

    // library + search
    var status by mutableStateOf<LibraryStatus?>(null); private set
    var statusError by mutableStateOf<String?>(null); private set

    /** Folder tree state, keyed by path, so listings survive expanding and
     *  collapsing. */
    val tree = mutableStateMapOf<String, FolderNode>()
    val openFolders = mutableStateListOf<String>()
    val excluded = mutableStateListOf<String>()
    var scopeFolder by mutableStateOf(""); private set
    var treeError by mutableStateOf<String?>(null); internal set

    // The query box and the last results.
    var query by mutableStateOf("")
    var submitted by mutableStateOf(""); private set
    var sort by mutableStateOf("library"); private set
    var result by mutableStateOf<SearchResult?>(null); private set
    var searching by mutableStateOf(false); private set
    var loadingMore by mutableStateOf(false); private set
    var searchError by mutableStateOf<String?>(null); private set

    /** Recent searches and questions. */
    val history = mutableStateListOf<HistoryItem>()

    // reader
    var reader by mutableStateOf<ReaderState?>(null); private set
    private val documents = LinkedHashMap<String, Document>()

    // saved
    var saved by mutableStateOf<SavedState?>(null); private set
    var savedLoading by mutableStateOf(false); private set
    var savedError by mutableStateOf<String?>(null); private set
    var currentCase by mutableStateOf<String?>(null)
    var pendingSave by mutableStateOf<PendingSave?>(null); private set
    var saving by mutableStateOf(false); private set
    var saveError by mutableStateOf<String?>(null); private set

    // assistant
    val messages = mutableStateListOf<ChatMessage>()
    var asking by mutableStateOf(false); private set
    var assistantDoc by mutableStateOf<DocMeta?>(null)

    /**
     * The id the next question is stored under. A fresh UUID starts a new
     * conversation.
     */
    private var conversationId = UUID.randomUUID().toString()

    var conversations by mutableStateOf<List<ConversationSummary>?>(null); private set
    var conversationsError by mutableStateOf<String?>(null); private set

    var showConversations by mutableStateOf(false)

    // settings
    var quota by mutableStateOf<Quota?>(null); internal set
    var countries by mutableStateOf<List<String>>(emptyList()); private set
    var profileBusy by mutableStateOf(false); private set

    // a superseded request is cancelled, and [searchGeneration] drops any
    // stale response that still arrives
    private var askJob: Job? = null
    private var searchJob: Job? = null
    private var searchGeneration = 0
    private var deviceJob: Job? = null

    init {
        // Runs on viewModelScope, so reset() does not cut the splash short.
        viewModelScope.launch { delay(SPLASH_MILLIS); splashDone = true }
        // When nothing is pending, the current version is recorded at once. On a fresh install
        // this waits until finishTour, because the tour is not yet seen.
        if (!whatsNewOpen && store.tourSeen) {
            store.lastVersion = Api.APP_VERSION
        }
        if (user != null) {
            start()
        } else {
            // Not signed in: restore the step, the issued challenge and the
            // device-poll deadline, so process death does not lose them.
            authEmail = handle[K_EMAIL] ?: ""
            // Three entries in the order rememberSignup writes them: challenge, email, expiry
            // minutes. An unparseable expiry falls back to 15.
            signup = (handle.get<ArrayList<String>>(K_SIGNUP))?.let {
                if (it.size == 3) SignupChallenge(it[0], it[1], it[2].toIntOrNull() ?: 15, 0)
                else null
            }
            val saved = handle.get<String>(K_STEP)
                ?.let { name -> AuthStep.entries.firstOrNull { it.name == name } } ?: AuthStep.Login
            // The list must hold exactly four entries in the order rememberDevice writes them:
            // device code, url, deadline, interval. Any other size counts as no saved flow.
            val parts = handle.get<ArrayList<String>>(K_DEVICE)?.takeIf { it.size == 4 }
            val deadline = parts?.get(2)?.toLongOrNull() ?: 0L

            authStep = when {
                // A browser approval that has not expired yet is resumed by
                // polling again.
                saved == AuthStep.Browser && parts != null &&
                    deadline > System.currentTimeMillis() -> {
                    // The saved deadline is absolute epoch milliseconds, so the remaining lifetime
                    // is rebuilt from it; for example, a deadline 90_500 ms ahead gives 90
                    // seconds. A poll interval that does not parse falls back to 3 seconds.
                    val flow = DeviceFlow(parts[0], parts[1], ((deadline - System.currentTimeMillis()) / 1000).toInt(), parts[3].toIntOrNull() ?: 3)
                    deviceFlow = flow
                    waitForBrowser(flow, deadline)
                    AuthStep.Browser
                }
                saved == AuthStep.Browser -> AuthStep.Login  // expired or corrupt -> restart
                // A signup step is meaningless without its challenge.
                (saved == AuthStep.SignupCode || saved == AuthStep.SignupDetails) && signup == null ->
                    AuthStep.SignupEmail
                // The reset step needs the email, because forgotComplete sends authEmail.
                saved == AuthStep.ForgotReset && authEmail.isBlank() -> AuthStep.ForgotEmail
                else -> saved
            }
        }
    }

    /**
     * trySend never suspends; if the buffer is full, the notice is dropped.
     */
    fun notify(text: String) { _notices.trySend(text) }

    // ---- navigation -----------------------------------------------------

    fun chooseTheme(mode: String) { themeMode = mode; store.themeMode = mode }
    fun stepFont(step: Int) {
        // For example, 1.0 with step 3 gives 1.3. The result is clamped to 0.8..2.0.
        fontScale = (fontScale + 0.1f * step).coerceIn(0.8f, 2.0f)
        store.fontScale = fontScale
    }

    fun openTour() { tourOpen = true }
    /**
     * The version is recorded only if the what's-new notes are not pending, so they still show
     * after the tour.
     */
    fun finishTour() { tourOpen = false; store.tourSeen = true; if (!whatsNewOpen) store.lastVersion = Api.APP_VERSION }
    fun dismissWhatsNew() { whatsNewOpen = false; store.lastVersion = Api.APP_VERSION }

    fun go(next: Tab) { stack.clear(); tab = next }
    /**
     * A screen already on top is not pushed twice. One deeper in the stack is moved to the top
     * instead of being duplicated.
     */
    fun push(screen: Screen) { if (stack.lastOrNull() != screen) { stack.remove(screen); stack.add(screen) } }

    /** Returns true when it consumed the back press. */
    fun back(): Boolean = when {
        // Back pops a screen first, then returns to the Home tab, and only then lets the system
        // handle it.
        stack.isNotEmpty() -> { stack.removeAt(stack.lastIndex); true }
        tab != Tab.Home -> { tab = Tab.Home; true }
        else -> false
    }

    internal fun setAuthMode(mode: AuthStep) {
        authStep = mode; handle[K_STEP] = mode.name
    }

    /**
     * The email is trimmed before it is kept or written.
     */
    private fun rememberEmail(email: String) { authEmail = email.trim(); handle[K_EMAIL] = authEmail }

    private fun rememberSignup(challenge: SignupChallenge?) {
        signup = challenge
        handle[K_SIGNUP] = challenge?.let { arrayListOf(it.challenge, it.email, it.expiresMinutes.toString()) }
    }

    internal fun rememberDevice(flow: DeviceFlow?, expires: Long = 0L) {
        deviceFlow = flow
        handle[K_DEVICE] = flow?.let {
            arrayListOf(it.deviceCode, it.url, expires.toString(), it.interval.toString())
        }
    }

    fun showAuth(next: AuthStep, email: String? = null) {
        // Polling is stopped before the step changes; otherwise a late successful poll would sign
        // in behind the user's back.
        deviceJob?.cancel(); rememberDevice(null)
        email?.let { rememberEmail(it) }
        authError = null; authNotice = null; setAuthMode(next)
    }

    // ---- account --------------------------------------------------------

    /**
     * Run one auth round-trip, single-flight: a second call while one is in
     * flight is ignored. [block] receives a check telling whether the step it
     * started on is still showing.
     */
    private fun auth(block: suspend (still: () -> Boolean) -> Unit) {
        if (authBusy) return
        authBusy = true; authError = null
        val origin = authStep
        viewModelScope.launch {
            try {
                // still() turns false once anything moves the wizard off the step this call
                // started on, so a late reply does not drag the user back.
                block { authStep == origin }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error.
                throw e
            } catch (e: Exception) {
                // The error shows only while the starting step is still visible. A block that
                // changes the step before rethrowing therefore shows no message.
                if (authStep == origin) authError = (e as? ApiException)?.message ?: UNEXPECTED
            } finally {
                // This runs even on cancellation, so the wizard never stays locked busy.
                authBusy = false
            }
        }
    }

    fun login(email: String, password: String) = auth {
        rememberEmail(email)
        signedIn(api.login(email, password).user)
    }

    fun signupStart(email: String) = auth { still ->
        rememberEmail(email)
        val challenge = api.signupStart(email)
        rememberSignup(challenge)
        if (still()) {
            authNotice = null
            setAuthMode(AuthStep.SignupCode)
        }
    }

    fun signupResend() = auth {
        val challenge = signup ?: return@auth
        rememberSignup(api.signupResend(challenge.challenge))
        authNotice = "أرسلنا رمزاً جديداً إلى بريدك."
    }

    /** Submit the emailed code; an expired challenge restarts the signup. */
    fun signupVerify(code: String) = auth { still ->
        val challenge = signup ?: return@auth
        try {
            api.signupVerify(challenge.challenge, code)
            if (still()) {
                authNotice = null
                setAuthMode(AuthStep.SignupDetails)
            }
        } catch (e: ApiException) {
            // An expired challenge is dropped and the wizard returns to the email step. The
            // exception is still rethrown so auth() sees the failure.
            if (e.code == "CHALLENGE_EXPIRED") { rememberSignup(null); setAuthMode(AuthStep.SignupEmail) }
            throw e
        }
    }

    /** Create the account and sign in. */
    fun signupComplete(name: String, country: String, password: String) = auth {
        val challenge = signup ?: return@auth
        try {
            signedIn(api.signupComplete(challenge.challenge, name, country, password).user)
            notify("أُنشئ حسابك. أهلاً بك.")
        } catch (e: ApiException) {
            if (e.code == "CHALLENGE_EXPIRED") { rememberSignup(null); setAuthMode(AuthStep.SignupEmail) }
            // The address already has an account, so the challenge is discarded and the user is
            // sent to log in.
            if (e.code == "EMAIL_EXISTS") { rememberSignup(null); setAuthMode(AuthStep.Login) }
            throw e
        }
    }

    fun forgotStart(email: String) = auth { still ->
        rememberEmail(email)
        // The notice never confirms whether the account exists.
        api.forgotPassword(email)
        if (still()) {
            authNotice = "إذا كان البريد مسجّلاً فقد أُرسل إليه رمز من ستة أرقام."
            setAuthMode(AuthStep.ForgotReset)
        }
    }

    /** Accept the emailed code and choose a new password. */
    fun forgotComplete(code: String, password: String) = auth { still ->
        api.resetPassword(authEmail, code, password)
        if (still()) {
            authNotice = "تم تغيير كلمة المرور. سجّل الدخول بكلمتك الجديدة."
            setAuthMode(AuthStep.Login)
        }
    }

    /** Approve in the browser, then poll for the session. */
    fun browserSignIn(open: (String) -> Boolean) = auth {
        val flow = api.deviceStart()
        // When no browser opens, nothing is remembered and no polling starts.
        if (!open(flow.url)) {
            authError = "لا يوجد متصفح لفتح صفحة الحساب."
            return@auth
        }
        // Absolute deadline in epoch milliseconds; for example, expiresIn 600 gives now + 600_000.
        val deadline = System.currentTimeMillis() + flow.expiresIn * 1000L
        rememberDevice(flow, deadline)
        setAuthMode(AuthStep.Browser)
        waitForBrowser(flow, deadline)
    }

    private fun waitForBrowser(flow: DeviceFlow, deadline: Long) {
        deviceJob?.cancel()
        // The poll runs on viewModelScope, not the session job, so reset() does not cancel it.
        // Only a new call, showAuth or signedIn does.
        deviceJob = viewModelScope.launch { pollBrowser(deadline, flow) }
    }

    internal fun signedIn(account: User) {
        // Called from the poll loop, this cancels the caller's own job; the rest of this
        // non-suspending function still runs to the end.
        deviceJob?.cancel(); rememberDevice(null)
        rememberSignup(null)
        authError = null; authNotice = null; setAuthMode(AuthStep.Login)
        // signedIn resets navigation and starts the session loads in the same step.
        user = account; tab = Tab.Home; stack.clear()
        start()
    }

    /** Sign out locally, then tell the server in the background. */
    private fun leave(then: () -> Unit) {
        // Session work is cancelled before user becomes null, so no in-flight load writes into the
        // signed-out state.
        reset()
        // Navigate to the auth surface now; the server call never holds it up.
        user = null
        then()
        // This runs on viewModelScope because the session job was just cancelled. A failure to
        // reach the server is ignored, and the device key is dropped only when forget() returns a
        // value.
        viewModelScope.launch {
            val refresh = runCatching { api.forget() }.getOrNull()
            if (refresh != null) launch { api.revoke(refresh) }
        }
    }

    fun logout() = leave { showAuth(AuthStep.Login) }

    /**
     * The password is changed through an emailed code, so sign out and hand
     * the user to the recovery screen.
     */
    fun changePassword() {
        val email = user?.email ?: return
        leave {
            showAuth(AuthStep.ForgotEmail, email)
            authNotice = "اطلب رمزاً على بريدك لتغيير كلمة المرور."
        }
    }

    /** The server ended the session: wipe locally and return to sign-in. */
    internal fun sessionLost() {
        // This guard makes repeated expiries, or one arriving after a logout, do nothing.
        if (user == null) return
        reset(); user = null; showAuth(AuthStep.Login)
        authNotice = "انتهت جلستك؛ سجّل الدخول من جديد."
    }

    private fun reset() {
        // The replacement is again a child of the view model's job, so clearing the view model
        // still cancels it. It is a supervisor, so one failed load does not cancel its siblings.
        sessionJob.cancel(); sessionJob = SupervisorJob(viewModelScope.coroutineContext[Job])
        // Bumping the generation also drops a search reply that was already past its last
        // suspension point.
        searchGeneration++
        tree.clear(); openFolders.clear(); excluded.clear(); scopeFolder = ""
        treeError = null; status = null; statusError = null
        query = ""; submitted = ""; result = null; searchError = null; sort = "library"
        searching = false; loadingMore = false
        reader = null; documents.clear()
        saved = null; savedError = null; savedLoading = false; currentCase = null
        pendingSave = null; saving = false; saveError = null
        messages.clear(); assistantDoc = null; asking = false
        conversationId = UUID.randomUUID().toString()
        conversations = null; conversationsError = null; showConversations = false
        quota = null
        history.clear(); countries = emptyList(); profileBusy = false
        tab = Tab.Home; stack.clear()
    }

    // ---- bootstrap ------------------------------------------------------

    /** Load everything a fresh session needs. */
    fun start() {
        if (user == null) return
        refreshStatus()
        // The root folder is keyed by the empty path.
        if (!tree.containsKey("")) loadFolder("")
        if (saved == null) loadSaved()
        // The failure handler does nothing, so a failed account refresh is silent and the stored
        // user stays.
        run({}) {
            user = api.me()
        }
    }

    /** Called when the app returns to the foreground. Retries what failed. */
    fun resumed() {
        if (user == null) return
        if (statusError != null) refreshStatus()
        // The root is retried only if it is still missing.
        if (treeError != null && !tree.containsKey("")) loadFolder("")
        if (savedError != null && saved == null) loadSaved()
    }

    // ---- runner ---------------------------------------------------------

    /**
     * Run [block] as part of the current session, so [reset] cancels it.
     * Failures go to [onError], which defaults to a one-shot notice.
     */
    private fun run(onError: (String) -> Unit = ::notify, block: suspend () -> Unit): Job =
        viewModelScope.launch(sessionJob) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError((e as? ApiException)?.message ?: UNEXPECTED)
            }
        }

    // ---- library & search ----------------------------------------------

    fun refreshStatus(): Job = run({ statusError = it }) {
        statusError = null; status = api.libraryStatus()
    }

    fun loadFolder(path: String): Job = run({
        // A failed folder is collapsed again, so toggling it retries. A failure at the root goes
        // to treeError instead of a notice.
        openFolders.remove(path)
        if (path.isEmpty()) treeError = it else notify(it)
    }) {
        if (path.isEmpty()) treeError = null
        tree[path] = api.folder(path)
    }

    fun reloadTree() {
        tree.clear(); openFolders.clear(); loadFolder("")
    }

    fun toggleFolder(path: String) {
        if (openFolders.contains(path)) openFolders.remove(path)
        else { openFolders.add(path); if (!tree.containsKey(path)) loadFolder(path) }
    }

    /** Exclude a folder from the search, or include it again. */
    fun toggleExclude(path: String) {
        if (path in excluded) excluded.remove(path) else excluded.add(path)
        filtersChanged()
    }

    /** Include every folder below [parent] again. */
    fun checkAll(parent: String) {
        // An empty parent means the root, so every exclusion is cleared. With parent "a", this
        // removes "a/b" and "a/b/c" but keeps "a" and "ab".
        excluded.removeAll { parent.isEmpty() || it.startsWith("$parent/") }
        filtersChanged()
    }

    /** Exclude every direct child folder of [parent]. */
    fun uncheckAll(parent: String) {
        val node = tree[parent] ?: return
        // Deeper exclusions are cleared first, because excluding each direct child already covers
        // them. Nothing happens until the parent's listing is loaded.
        excluded.removeAll { parent.isEmpty() || it.startsWith("$parent/") }
        excluded.addAll(node.folders.map { it.path })
        filtersChanged()
    }

    fun chooseScope(path: String) {
        scopeFolder = path
        filtersChanged()
    }

    /** Reset folder filters (exclusions and scope) without touching the sort. */
    fun clearFilters() {
        excluded.clear(); scopeFolder = ""
        filtersChanged()
    }

    private fun filtersChanged() {
        // A filter change re-runs only a search already submitted, and never records it in
        // history.
        if (submitted.isNotBlank()) runSearch(submitted, false)
    }

    fun search(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        // The text is not blank but yields no search terms.
        if (Query.parse(q).isEmpty) { notify("اكتب كلمة أو عبارة للبحث عنها."); return }
        query = q; go(Tab.Search); runSearch(q, true)
    }

    fun retrySearch() { if (submitted.isNotBlank()) runSearch(submitted, false) }

    /**
     * Clear the search back to its empty state — the query, the results, every
     * error, and any pending page.
     */
    fun clearSearch() {
        searchGeneration++
        searchJob?.cancel()
        query = ""
        submitted = ""
        result = null
        searchError = null
        searching = false
        loadingMore = false
    }

    fun chooseSort(next: String) { if (next != sort) { sort = next; filtersChanged() } }

    private fun runSearch(q: String, record: Boolean) {
        searchJob?.cancel()   // the generation check drops a stale reply
        // The generation is captured before launch; any later search or clearSearch makes this
        // reply stale.
        val generation = ++searchGeneration
        submitted = q; searching = true; searchError = null; loadingMore = false
        // An error from a superseded search is ignored.
        searchJob = run({
            if (generation == searchGeneration) { searchError = it; result = null; searching = false }
        }) {
            val found = api.search(q, scopeFolder, excluded.toList(), sort, 0)
            if (generation != searchGeneration) return@run
            result = found; searching = false
            // Only a newly typed search is recorded; re-runs after a filter change are not.
            if (record) remember(HistoryItem(false, q, found.total, now()))
        }
    }

    fun loadMore() {
        val current = result ?: return
        // The list is complete when hits.size reaches total. The next page starts at hits.size;
        // for example, 50 of 120 loaded asks from offset 50.
        if (loadingMore || searching || current.hits.size >= current.total) return
        val generation = searchGeneration
        loadingMore = true
        // The notice always shows, but loadingMore is cleared only if this page is still current.
        run({ if (generation == searchGeneration) loadingMore = false; notify(it) }) {
            val next = api.search(submitted, scopeFolder, excluded.toList(), sort, current.hits.size)
            if (generation != searchGeneration) return@run
            // Append only if the results were not replaced while this page
            // was in flight.
            if (result == current) result = current.copy(hits = current.hits + next.hits)
            loadingMore = false
        }
    }

    /** Resolve the document names of the current results. */
    fun resultNames(done: (String) -> Unit): Job = run {
        done(api.searchNames(submitted, scopeFolder, excluded.toList()).joinToString("\n"))
    }

    private fun remember(item: HistoryItem) {
        // Kept as one entry per kind and text, newest first, with at most 100 entries.
        history.removeAll { it.ask == item.ask && it.text == item.text }
        history.add(0, item)
        if (history.size > 100) history.removeAt(history.lastIndex)
    }

    fun clearHistory() { history.clear() }

    private fun now(): String {
        val t = LocalTime.now()
        // Locale.ROOT keeps ASCII digits whatever the device locale; for example, 9:05 gives
        // "09:05".
        return "%02d:%02d".format(Locale.ROOT, t.hour, t.minute)
    }

    // ---- reader ---------------------------------------------------------

    /**
     * Open the parsed reader.
     *
     * @param highlight search terms to mark; the view opens in snippets only
     *   when [snippetsFor] is given and has body-text terms.
     */
    fun openDocument(id: String, title: String = "", at: Int? = null,
                     evidence: IntRange? = null, highlight: String = "",
                     snippetsFor: String = "", locate: String? = null) {
        if (id.isBlank()) return
        val state = ReaderState(id, title)
        // snippetsFor, when given, takes the place of highlight as the reader's query.
        state.query = if (snippetsFor.isBlank()) highlight else snippetsFor
        state.pq = if (state.query.isBlank()) ParsedQuery.EMPTY else Query.parse(state.query)
        // Open straight into snippets only on the dedicated action and only
        // when the query has body-text terms to anchor on; otherwise open the
        // full document.
        val body = state.pq.exact.isNotEmpty() || state.pq.fuzzy.isNotEmpty()
        state.mode = if (snippetsFor.isNotBlank() && body) "snippets" else "full"
        state.at = at
        state.evidence = evidence
        state.locate = locate
        reader = state
        push(Screen.Reader)
        loadDocument(state)
    }

    private fun loadDocument(state: ReaderState) {
        state.loading = true; state.error = null
        run({ state.error = it; state.loading = false }) {
            // At most 12 documents are cached, evicting in insertion order. A cache hit does not
            // refresh an entry's place, so the oldest fetched goes first.
            val doc = documents[state.docId]
                ?: api.document(state.docId).also {
                    documents[state.docId] = it
                    if (documents.size > 12) documents.remove(documents.keys.first())
                }
            // An exact excerpt is searched for near the given position.
            state.locate?.let { excerpt ->
                val range = Query.locate(doc, excerpt, state.at ?: 0)
                if (range != null) { state.at = range.first; state.evidence = range }
                // The text changed since the excerpt was taken: say so and open
                // at the approximate position.
                else notify("تغيّر نص المصدر؛ فُتح موضعه التقريبي.")
            }
            state.doc = doc; state.loading = false
            // An active find is re-run against the freshly loaded text.
            if (state.findText.isNotBlank()) state.findHits = Query.findAll(doc, state.findText)
            // Snippets load after the text is shown, so loading is already false while they are
            // fetched.
            if (state.mode == "snippets") state.snippets = api.snippets(state.docId, state.query)
        }
    }

    fun retryReader() { reader?.let { loadDocument(it) } }

    fun readerMode(mode: String, at: Int? = null) {
        val state = reader ?: return
        // Switching mode without a target position resets the scroll position.
        if (state.mode != mode && at == null) { state.textTop = 0; state.textPlace = -1 }
        state.mode = mode
        // jump is a counter, so a jump to the same offset still registers as new.
        if (at != null) { state.at = at; state.jump++ }
        if (mode == "snippets" && state.snippets == null) run { state.snippets = api.snippets(state.docId, state.query) }
    }

    fun find(text: String) {
        val state = reader ?: return
        state.findText = text
        state.findHits = state.doc?.let { Query.findAll(it, text) } ?: emptyList()
        state.findIndex = -1
    }

    fun findStep(step: Int) {
        val state = reader ?: return
        if (state.findHits.isEmpty()) {
            if (state.findText.isNotBlank()) notify("لا يوجد «${state.findText.trim()}» في هذا النص.")
            return
        }
        val total = state.findHits.size
        // The first step goes to the first hit forward or the last hit backward. After that it
        // wraps; for example, with total 5 and index 0, step -1 gives (0 - 1 + 5) % 5 = 4.
        state.findIndex = if (state.findIndex < 0) {
            if (step > 0) 0 else total - 1
        } else (state.findIndex + step + total) % total
        // Hit offsets point into the full text, so the reader leaves snippets mode.
        state.mode = "full"
        state.at = state.findHits[state.findIndex].first
        state.jump++
    }

    // ---- saved ----------------------------------------------------------

    /** Take a fresh saved library; drop the current case if it is gone. */
    internal fun accept(state: SavedState) {
        saved = state
        // A case deleted on the server stops being the current case.
        if (currentCase != null && state.cases.none { it.id == currentCase }) currentCase = null
    }

    fun loadSaved() {
        // The spinner shows only when there is nothing to show yet; a reload keeps the old list
        // visible.
        savedLoading = saved == null; savedError = null
        run({ savedError = it; savedLoading = false }) {
            accept(api.saved()); savedLoading = false
        }
    }

    /**
     * Run a saved-library change, show [done] when it is not empty, and
     * reload the saved library.
     */
    private fun mutate(done: String, onError: (String) -> Unit = ::notify, block: suspend () -> Unit): Job =
        run(onError) {
            block()
            if (done.isNotEmpty()) notify(done)
            // If this reload fails, onError reports it even though the change itself succeeded and
            // its notice was shown.
            accept(api.saved())
        }

    fun createCase(title: String): Job = mutate("") {
        val case = api.createCase(title.trim())
        currentCase = case.id
    }

    /** Create a case from the save dialog and hand its id to [chosen]. */
    fun createCaseForSave(title: String, chosen: (String) -> Unit) {
        saveError = null
        mutate("", { saveError = it }) {
            val case = api.createCase(title.trim())
            chosen(case.id)
        }
    }

    fun renameCase(id: String, title: String): Job =
        mutate("تم تغيير اسم الملف.") { api.renameCase(id, title.trim()) }

    fun deleteCase(id: String): Job =
        mutate("حُذف الملف ونصوصه.") { api.deleteCase(id) }
    fun renameText(id: String, title: String): Job =
        mutate("تم تغيير اسم النص.") { api.renameText(id, title.trim()) }

    fun moveText(id: String, caseId: String?): Job =
        mutate("نُقل النص.") { api.moveText(id, caseId) }

    fun deleteText(id: String): Job =
        mutate("حُذف النص المحفوظ.") { api.deleteText(id) }

    fun askSave(doc: Document, position: Int, content: String) {
        saveError = null
        // Length is measured after trimming; only the first 20_000 characters are kept.
        if (content.trim().length > MAX_SAVED) notify("التحديد أطول من الحدّ؛ يُحفظ أوّله فقط (${arNum(MAX_SAVED)} حرف).")
        pendingSave = PendingSave(doc.meta.id, position, content.trim().take(MAX_SAVED), doc.meta.shownName, doc.meta.speaker)
        if (saved == null) loadSaved()
    }

    /**
     * A save in flight cannot be dismissed.
     */
    fun cancelSave() { if (!saving) { pendingSave = null; saveError = null } }

    /** Save the pending selection into a case. */
    fun confirmSave(title: String, content: String, caseId: String?) {
        val pending = pendingSave ?: return
        // Single-flight: a second confirm while saving is ignored.
        if (saving) return
        saving = true; saveError = null
        run({ saveError = it; saving = false }) {
            api.saveText(title.trim(), content.trim(), caseId, pending.docId, pending.position)
            pendingSave = null; saving = false
            notify("حُفظ النص في حسابك.")
            accept(api.saved())
        }
    }

    fun openSaved(text: SavedText) {
        if (!text.openable) { notify("مصدر هذا النص غير موجود في المكتبة."); return }
        openDocument(text.docId, text.sourceTitle, at = text.position, locate = text.content)
    }

    // ---- assistant ------------------------------------------------------

    fun askAbout(doc: DocMeta) { assistantDoc = doc; go(Tab.Assistant) }

    /**
     * Start a new conversation: clear the thread and mint a new id together,
     * so the next question is not stored into the old conversation.
     */
    fun newChat() {
        // Ignored while an answer streams, so the thread and its id always change together.
        if (asking) return
        messages.clear()
        conversationId = UUID.randomUUID().toString()
        showConversations = false
    }

    fun toggleConversations() {
        if (asking) return
        showConversations = !showConversations
        if (showConversations) loadConversations()
    }

    fun loadConversations(): Job = run({ conversationsError = it }) {
        conversationsError = null; conversations = api.conversations()
    }

    fun refreshQuota(): Job = run({}) { quota = api.quota() }

    /**
     * Resume a stored conversation, including its sources and trail.
     */
    fun openConversation(id: String): Job = run({ conversationsError = it }) {
        val detail = api.conversation(id)
        messages.clear()
        detail.turns.forEach { turn ->
            messages.add(ChatMessage(user = true, text = turn.question))
            messages.add(ChatMessage(user = false).apply {
                text = turn.answer
                status = if (turn.answer.isNotBlank()) "done" else "error"
                mode = "research"
                sources = turn.sources
                trail.addAll(turn.trail)
                if (turn.answer.isBlank()) error = "لم يُحفظ جواب لهذا السؤال."
            })
        }
        conversationId = detail.id
        assistantDoc = null
        showConversations = false
    }

    fun deleteConversation(id: String): Job = run({ conversationsError = it }) {
        api.deleteConversation(id)
        conversations = conversations?.filterNot { it.id == id }
        // Deleting the open conversation also starts a fresh one under a new id.
        if (id == conversationId) { messages.clear(); conversationId = UUID.randomUUID().toString() }
    }

    fun stopAsking() { askJob?.cancel() }

    /**
     * The follow-up pairs sent to the server: completed user/assistant turns in
     * the remembered modes only, the last 30 entries.
     */
    private fun turns(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var i = 0
        // Each adjacent user/assistant pair is checked once. For example, [user, done reply, user,
        // failed reply] yields a single pair.
        while (i < messages.size - 1) {
            val user = messages[i]
            val reply = messages[i + 1]
            if (user.user && !reply.user && reply.status == "done" && reply.text.isNotBlank()) {
                val mode = reply.mode.ifBlank { "research" }
                if (mode in REMEMBERED) {
                    out.add("user" to user.text)
                    // Each assistant reply sent back is capped at 12_000 characters.
                    out.add("assistant" to reply.text.take(12_000))
                }
            }
            i++
        }
        // The 30 counts entries, not pairs, so at most 15 exchanges are sent.
        return out.takeLast(30)
    }

    fun ask(text: String) {
        val q = text.trim()
        if (q.isEmpty() || asking) return
        val doc = assistantDoc
        // The history is taken before the new question is added, so it never includes the question
        // itself.
        val past = turns()
        // Asking happens on the chat surface; close the conversation manager.
        showConversations = false
        // Clearing the list makes it reload the next time the manager opens.
        conversations = null
        messages.add(ChatMessage(user = true, text = q, scopeTitle = doc?.shownName ?: ""))
        val bot = ChatMessage(user = false, docScoped = doc != null)
        messages.add(bot)
        remember(HistoryItem(true, q, null, now()))
        asking = true
        // Launched in the session job so reset() stops it; the job is kept so stopAsking can
        // cancel it.
        askJob = viewModelScope.launch(sessionJob) {
            try {
                val flow = api.ask(q, past, doc?.id ?: "", conversationId)
                flow.collect(AskEventCollector(bot, this@AppViewModel))
                // A stream that closed without a terminal frame is a dropped
                // connection.
                cutShort(bot, "انقطع الجواب قبل أن يكتمل.")
            } catch (e: CancellationException) {
                // Reached on stopAsking and on reset().
                cutShort(bot, "أُوقف الجواب.")
                throw e
            } catch (e: Exception) {
                cutShort(bot, if (e !is ApiException) UNEXPECTED else when {
                    e.sessionLost -> "انتهت الجلسة؛ سجّل الدخول من جديد."
                    e.status == 429 -> "بلغتَ الحدّ اليومي لاستخدام المساعد."
                    else -> e.message ?: "تعذّر الوصول إلى المساعد."
                })
            } finally {
                // asking is cleared on every outcome, which lets newChat and the conversation
                // manager work again.
                asking = false
            }
        }
    }

    /**
     * The message's own sources are checked first, then every message from the newest back.
     */
    fun sourceFor(message: ChatMessage, n: Int): Source? =
        message.sources.firstOrNull { it.n == n }
            ?: messages.asReversed().firstNotNullOfOrNull { m -> m.sources.firstOrNull { it.n == n } }

    fun openSource(source: Source) {
        // end is exclusive; for example, start 10 and end 25 give 10 until 25. An empty or
        // inverted span gives no evidence.
        val range = if (source.end > source.start) source.start until source.end else null
        openDocument(source.id, source.title, at = source.start, evidence = range)
    }

    // ---- settings -------------------------------------------------------

    fun loadCountries() {
        // Fetched once. A failure stays silent and leaves the list empty, so the next call tries
        // again.
        if (countries.isEmpty()) run({}) { countries = api.countries() }
    }

    fun saveProfile(name: String, country: String) {
        if (profileBusy) return
        profileBusy = true
        run({ profileBusy = false; notify(it) }) {
            user = api.updateProfile(name.trim(), country.trim())
            profileBusy = false
            notify("حُفظت التغييرات.")
        }
    }

    companion object {
        /** How long the cold-launch splash is shown. */
        const val SPLASH_MILLIS = 5_000L

        internal const val MAX_SAVED = 20_000
        private val REMEMBERED = setOf("research", "memory", "followup", "chat")

        /**
         * A bot message still `thinking` or `streaming` when the ask flow ends
         * gets a terminal status: `done` if some text streamed, else `error`.
         */
        private fun cutShort(bot: ChatMessage, why: String) {
            if (bot.status == "thinking" || bot.status == "streaming") {
                bot.status = if (bot.text.isNotBlank()) "done" else "error"
                bot.error = why
            }
        }
        private const val UNEXPECTED = "حدث خطأ غير متوقع؛ حاول مرة أخرى."

        // Keys in the saved-state handle.
        private const val K_STEP = "auth_step"
        private const val K_EMAIL = "auth_email"
        private const val K_SIGNUP = "signup"
        private const val K_DEVICE = "device"
    }
}
