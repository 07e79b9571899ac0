package com.elvazo.stock.app.ui

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.NoticeRead
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.Container
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.core.ApiException
import com.elvazo.stock.app.core.Data
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.core.Notices
import com.elvazo.stock.app.core.OfflineException
import com.elvazo.stock.app.core.PendingOp
import com.elvazo.stock.app.core.Photos
import com.elvazo.stock.app.core.SyncStatus
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.LocationKind
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.util.UUID

/** App-wide view model: navigation, form drafts, queued writes, session and notices. */
class Store(app: Application) : AndroidViewModel(app) {
    val c: Container = (app as ElvazoApplication).container
    val data: StateFlow<Data> = c.repo.data
    val sync: StateFlow<SyncStatus> = c.sync.status

    private val _ui = MutableStateFlow(UiState(login = LoginState(c.session.lastEmail)))
    val ui: StateFlow<UiState> = _ui

    /** One-shot requests the UI must carry out (camera, gallery, file pickers,
     *  identity check, opening a link). */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<UiEvent> = _events

    /** False while no one is signed in and the login screen shows. */
    val signedIn = MutableStateFlow(c.session.signedIn)

    /** True while the signed-in user has not yet confirmed today that the device is theirs. */
    val dayCheck = MutableStateFlow(
        c.session.signedIn && c.session.confirmedDay != Dates.today().toString(),
    )

    init {
        // A session ended elsewhere sends the app back to the login screen.
        viewModelScope.launch {
            c.signedOut.collect { out ->
                if (out) {
                    // lastEmail survives, so the login screen comes back prefilled.
                    set { UiState(login = LoginState(c.session.lastEmail)) }
                    signedIn.value = false
                }
                // Drops the day-check flag too and resets the signal, so a later sign-out is seen.
                SignOutCollector(this@Store).emit(out)
            }
        }
        viewModelScope.launch {
            data.collect { checkDay() }
        }
        viewModelScope.launch { data.collect(DataCollector(this@Store)) }
        // Sync starts at launch only when a session already exists.
        if (signedIn.value) c.sync.request()
    }

    fun ui(): UiState = _ui.value
    fun set(f: UiState.() -> UiState) { _ui.value = _ui.value.f() }
    fun push(s: String, vararg args: Pair<String, String>) =
        set { copy(stack = stack + Route(s, args.toMap()), sheet = null, dialog = null) }
    /**
     * The stack never shrinks below one route.
     */
    fun pop() = set { copy(stack = if (stack.size > 1) stack.dropLast(1) else stack, sheet = null, dialog = null) }
    /** Replace the stack and merge `v`; a given `d` becomes the new, clean draft. */
    fun go(stack: List<Route>, v: Map<String, Any?> = emptyMap(), d: Map<String, Any?>? = null) =
        set { copy(stack = stack, d = d ?: this.d, v = this.v + v, sheet = null, dialog = null) }.also {
            // Runs after set, so the clean copy is the draft just installed.
            d?.let { markClean() }
        }
    /**
     * A tab switch resets search, category and issue tab, and starts an empty clean draft.
     */
    fun tab(s: String) = go(listOf(Route(s)), mapOf("q" to "", "cat" to "All", "issTab" to "open"), mapOf())

    /** Remember the current flow draft so leaving can tell "untouched" from "edited". */
    fun markClean() { cleanDraft = ui().d }

    /**
     * Screen names whose drafts are checked for edits and whose Back steps through the form.
     */
    private val forms = setOf("receive", "tf", "cr", "rt", "rq", "sc", "rin", "rd", "res", "rpt", "medit", "rce", "pw", "fin", "cpay")
    private var cleanDraft: Map<String, Any?> = emptyMap()

    /** Whether the open form differs from its clean draft, ignoring step bookkeeping. */
    private fun edited(): Boolean {
        // Moving between steps or revealing errors doesn't count as an edit.
        val ignored = setOf("showErr", "step")
        // Only screens listed in `forms` ever ask before discarding.
        if (ui().stack.last().s !in forms) return false
        val d = ui().d.filterKeys { it !in ignored }
        // Plain map equality: adding qty=2 to a clean {step=0} draft makes it edited, while
        // changing only step does not.
        return d != cleanDraft.filterKeys { it !in ignored }
    }

    /** Leave the current screen, confirming first if the form on it was edited. */
    fun leave() {
        if (!edited()) { pop(); return }
        dialog(DialogModel(icon = "alert", tone = Tone.warn,
            title = "Discard what you entered?",
            body = "Your changes on this screen haven't been saved.",
            actions = listOf(
                DialogAction("Discard", "d") { pop() },
                DialogAction("Keep Editing", "s") { dialog(null) })))
    }

    /** Handles Back: closes a dialog or sheet, steps a form back, leaves the screen, or
     *  returns to home. Returns false when there is nothing left to do. */
    fun back(): Boolean {
        val s = ui()
        if (s.dialog != null) { dialog(null); return true }
        if (s.sheet != null) { sheet(null); return true }
        if (s.stack.size > 1) {
            val step = (s.d["step"] as? Number)?.toInt() ?: 0
            val firstStep = (s.d["firstStep"] as? Number)?.toInt() ?: 0
            // Form steps go back down to `firstStep`, then the next Back leaves the screen. With
            // step 2 and firstStep 1, Back shows step 1, and the following Back leaves. showErr is
            // cleared so the earlier step opens without errors.
            if (s.stack.last().s in forms && step > firstStep) setD("step" to step - 1, "showErr" to false)
            else leave()
            return true
        }
        // On a root other than home, Back goes home. On home it returns false so the system
        // handles Back.
        if (s.stack.first().s != "home") { tab("home"); return true }
        return false
    }
    fun setD(vararg kv: Pair<String, Any?>) = set { copy(d = d + kv) }
    fun setV(vararg kv: Pair<String, Any?>) = set { copy(v = v + kv) }
    /** Open a form with the seed draft `d` and remember that seed as clean. */
    fun startFlow(stack: List<Route>, d: Map<String, Any?>) {
        // The seed becomes the clean draft only after it is in the UI state.
        set { copy(stack = stack, d = d, sheet = null, dialog = null) }; markClean()
    }
    fun sheet(s: SheetSpec?) = set { copy(sheet = s) }
    fun dialog(d: DialogModel?) = set { copy(dialog = d) }
    fun busy(label: String?) = set { copy(busy = label) }

    private var toastJob: Job? = null
    fun toast(msg: String) {
        set { copy(toast = msg) }
        toastJob?.cancel()
        // Cancelling the old timer gives a new message the full 2.6 s, and keeps the old timer
        // from clearing it early.
        toastJob = viewModelScope.launch { delay(2600); set { copy(toast = null) } }
    }

    /** Queue an op for sync and return its client id ("" when no one is signed in). */
    fun enqueue(kind: String, body: JsonElement,
                effects: Effects,
                label: String, tempId: String? = null, clientId: String = UUID.randomUUID().toString()): String {
        // With no signed-in user nothing is queued.
        val me = data.value.me ?: return ""
        val op = PendingOp(
            clientId = clientId, ord = c.repo.nextOrd(), userId = me.id, kind = kind,
            body = body, createdAt = Instant.now().toString(), effects = effects, tempId = tempId, label = label)
        c.repo.addOp(op)
        c.sync.request()
        return op.clientId
    }

    /** Replace one unsynced op. */
    fun updatePending(op: PendingOp) = c.repo.updateOps(listOf(op))
    fun discardOp(clientId: String) { c.repo.removeOp(clientId); toast("Change discarded") }
    /**
     * Setting the status back to pending lets the next sync send it again.
     */
    fun retryOp(op: PendingOp) { c.repo.updateOps(listOf(op.copy(status = "pending"))); c.sync.request() }
    fun syncNow() = viewModelScope.launch { c.sync.syncNow() }

    /**
     * Four uppercase hex characters from a random UUID, e.g. "TX-·3F9A" for prefix "TX".
     */
    fun tempId(prefix: String) = "$prefix-·${UUID.randomUUID().toString().take(4).uppercase()}"

    /** Show the done screen over home. */
    fun done(d: Done) {
        // Back from the done screen lands on home, and the finished draft is dropped.
        set { copy(stack = listOf(Route("home"), Route("done")), d = emptyMap(), sheet = null, dialog = null, done = d) }
    }

    // ── Photos ──────────────────────────────────────────────────────────────────────
    /** The capture in flight and the draft key it fills, held until the camera returns. */
    var pendingCapture: Pair<Photos.Capture, String>? = null

    /** Open the camera for `key`. `d` gets the photo's ref, not its bytes. */
    fun capturePhoto(key: String) {
        val capture = c.photos.newCapture()
        pendingCapture = capture to key
        // tryEmit never suspends. With no collector the event is lost, and with more than four
        // unhandled events it returns false.
        _events.tryEmit(UiEvent.Camera(capture, key))
    }

    /** Called back when the camera closes; attaches the photo if one was taken. */
    fun photoTaken(taken: Boolean) {
        val pc = pendingCapture ?: return
        // Cleared before checking `taken`, so a cancelled capture never lingers.
        pendingCapture = null
        if (!taken) return
        val (cap, key) = pc
        // Read the file off the main thread.
        viewModelScope.launch {
            // The photo is attached only if a thumbnail can be read from the file.
            val ok = withContext(Dispatchers.IO) { photoCaptured(this@Store, cap) && c.photos.thumbnail(cap.ref) != null }
            if (ok) { setD(key to cap.ref); toast("Photo added") }
        }
    }

    var pendingPick: String? = null

    /** Open the gallery picker for `key`. */
    fun pickPhoto(key: String) { pendingPick = key; _events.tryEmit(UiEvent.Gallery) }

    /** Called back when the picker closes; copies the picked image into the photo store. */
    fun photoPicked(uri: Uri?) {
        val key = pendingPick ?: return
        pendingPick = null
        if (uri == null) return   // picker dismissed: no photo, no error
        viewModelScope.launch {
            // Null when the picked file isn't a usable picture.
            val capture = withContext(Dispatchers.IO) { photoFromGallery(this@Store, uri) }
            if (capture != null) { setD(key to capture.ref); toast("Photo added") }
            else toast("That picture couldn't be used. Choose another one.")
        }
    }

    // ── Files ───────────────────────────────────────────────────────────────────────
    var productFile: Pair<String, ByteArray>? = null

    private var onFile: ((String, ByteArray) -> Unit)? = null

    /** Open a file picker; `handle` gets the picked file's name and bytes. */
    fun pickFile(purpose: String, handle: (name: String, bytes: ByteArray) -> Unit) {
        // Only one handler is kept; a new pick replaces an earlier one.
        onFile = handle; _events.tryEmit(UiEvent.PickFile(purpose))
    }

    fun filePicked(name: String, bytes: ByteArray) {
        // The handler fires once, then is dropped, so a repeated callback does nothing.
        onFile?.invoke(name, bytes)
        onFile = null
    }

    /** Ask the UI to save `bytes` as a file. */
    fun saveFile(name: String, mime: String, bytes: ByteArray) =
        _events.tryEmit(UiEvent.SaveFile(name, mime, bytes))

    /** The file waiting on the system save dialog; kept here so it outlives a recreated activity. */
    var pendingSave: UiEvent.SaveFile? = null

    /** Thumbnail for a photo ref. */
    suspend fun photo(ref: String): ImageBitmap? = c.photos.thumbnail(ref)

    /** Launch `block` in the view model's scope. */
    fun io(block: suspend () -> Unit) = viewModelScope.launch { block() }

    /** Run online-only work under a busy label; failures are reported in a dialog. */
    fun online(label: String, block: suspend () -> Unit) {
        busy(label)
        viewModelScope.launch {
            try {
                block()
            } catch (e: OfflineException) {
                errorDialog("Can't reach the server", "Check the connection and try again.")
            } catch (e: ApiException) {
                // An API error without a message shows an empty body.
                errorDialog("Couldn't complete that", e.error.message.orEmpty())
            } finally {
                // Clears the busy label on success, on the two handled failures and on any other
                // exception, which is not caught here.
                busy(null)
            }
        }
    }
    fun errorDialog(title: String, msg: String) =
        dialog(DialogModel("alert", Tone.err, title, msg,
            listOf(DialogAction("OK", "p") { dialog(null) })))

    // ── Login ───────────────────────────────────────────────────────────────────────
    fun setLogin(f: LoginState.() -> LoginState) = set { copy(login = this.login.f()) }

    fun login() {
        val lg = ui().login
        // The email is trimmed and lowercased before it is sent and remembered.
        val email = lg.email.trim().lowercase()
        if (email.isEmpty() || lg.pw.isEmpty()) {
            // A missing email is reported before a missing password.
            setLogin { copy(err = if (email.isEmpty()) "Enter your email." else "Enter your password.") }; return
        }
        setLogin { copy(err = "", busy = true) }
        viewModelScope.launch {
            try {
                val tokens = c.api.login(email, lg.pw)
                // Read before `user` is overwritten below.
                val previous = c.session.user?.id
                c.session.accessToken = tokens.accessToken
                c.session.refreshToken = tokens.refreshToken
                c.session.user = tokens.user
                c.session.lastEmail = email
                // Keep a salted verifier so the daily check can work offline.
                c.session.passwordCheck = withContext(Dispatchers.Default) {
                    // The verifier is "salt:hash" in Base64: a 16-byte salt gives 24 characters
                    // and the 256-bit PBKDF2 hash gives 44. confirmWithPassword must use the same
                    // algorithm, iterations and key length (PasswordCheck), or every check fails.
                    loginPasswordHash(lg)
                }
                // A password sign-in counts as today's identity check.
                c.session.confirmedDay = Dates.today().toString()
                dayCheck.value = false
                // A null previous user, as on a first sign-in, also differs from the new id, so it
                // resets too.
                if (previous != tokens.user.id) {
                    // A different account now owns this store: drop the previous one's records.
                    c.repo.resetServerData()
                    c.session.currentWarehouse = null
                }
                c.repo.load(tokens.user.id)
                c.sync.syncNow()
                // Replaces the whole UI state, so no flow or draft from before sign-in survives.
                set { UiState(login = LoginState(email)) }
                signedIn.value = true
                toast("Signed in as ${tokens.user.name}")
            } catch (e: OfflineException) {
                setLogin { copy(err = "Can't reach the server at ${c.session.server}. Check the connection.", busy = false) }
            } catch (e: ApiException) {
                setLogin { copy(err = e.error.message, busy = false) }
            }
        }
    }

    fun signOut() {
        // One waiting op reads "1 unsynced change stays", more use the plural.
        val n = data.value.waitingOps().size
        dialog(DialogModel(icon = "out", tone = Tone.neutral, title = "Sign out?",
            body = if (n > 0) "$n unsynced ${if (n == 1) "change stays" else "changes stay"} on this phone and sync when you sign in again."
            else "You will need your email and password to sign in again.",
            actions = listOf(
                DialogAction("Sign Out", "p") { signOutNow() },
                DialogAction("Cancel", "s") { dialog(null) })))
    }

    private fun signOutNow() {
        viewModelScope.launch {
            // Clearing these makes a camera, picker or file result that arrives after sign-out be
            // ignored.
            pendingCapture = null
            pendingPick = null
            onFile = null
            productFile = null
        }
        // Runs in the container's scope so it outlives this view model.
        c.scope.launch { c.repo.resetServerData() }
        // Started undispatched, so logout reads the refresh token before clearTokens drops it.
        c.scope.launch(start = CoroutineStart.UNDISPATCHED) { logout(this@Store); pushUnregister(this@Store) }
        Notices.clear(getApplication<Application>())
        c.session.clearTokens()
        // lastEmail is kept so the login screen stays prefilled.
        set { UiState(login = LoginState(c.session.lastEmail)) }
        signedIn.value = false
        // Keeps the daily gate from showing over the login screen.
        dayCheck.value = false
    }

    // ── Daily identity check ────────────────────────────────────────────────────────
    private var dayCheckPrompted = false

    /** Raise the daily identity gate if the signed-in user hasn't confirmed today. */
    fun checkDay() {
        // The `!dayCheck.value` test stops a gate that is already up from being raised again,
        // which would wipe the typed password and allow another device prompt. This runs on every
        // data change, so passing midnight raises the gate at the next emission.
        if (signedIn.value && !dayCheck.value &&
            c.session.confirmedDay != Dates.today().toString()
        ) {
            set { copy(sheet = null, dialog = null, dayCheck = DayCheckState()) }
            dayCheckPrompted = false
            dayCheck.value = true
        }
    }

    /** Does this device have biometrics or a screen lock to check against? */
    fun deviceLockAvailable(): Boolean =
        BiometricManager.from(getApplication<Application>()).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** Ask the OS to verify this is the phone's owner; answered through `confirmedToday`. */
    fun confirmWithDevice(): Boolean = _events.tryEmit(UiEvent.ConfirmIdentity)

    /** Whether to prompt for the device lock right now: the gate is up, we have not
     *  already asked in this sitting, and the device has a lock to offer. */
    fun promptDayCheckOnce(): Boolean {
        // The device prompt is offered at most once per raised gate. checkDay resets the flag each
        // time it raises the gate.
        if (!dayCheck.value || dayCheckPrompted || !deviceLockAvailable()) return false
        dayCheckPrompted = true
        return true
    }

    /** Record a successful check and drop the gate. */
    fun confirmedToday() {
        c.session.confirmedDay = Dates.today().toString()
        set { copy(dayCheck = DayCheckState()) }
        dayCheck.value = false
        c.sync.request()
    }

    fun setDayCheck(f: DayCheckState.() -> DayCheckState) = set { copy(dayCheck = this.dayCheck.f()) }

    /** The password fallback: checks against the stored verifier, or signs in online
     *  when there is none yet. */
    fun confirmWithPassword() {
        val typed = ui().dayCheck.pw
        if (typed.isEmpty()) { setDayCheck { copy(err = "Enter your password.") }; return }
        setDayCheck { copy(err = "", busy = true) }
        viewModelScope.launch {
            val stored = c.session.passwordCheck
            val ok = if (stored != null) {
                withContext(Dispatchers.Default) {
                    // A stored value that does not split into exactly two parts counts as a wrong
                    // password.
                    passwordMatch(typed, stored)
                }
            } else {
                // With no verifier yet, the check signs in online and then stores a verifier built
                // the same way as in login().
                try {
                    val tokens = c.api.login(c.session.user?.email ?: c.session.lastEmail, typed)
                    c.session.accessToken = tokens.accessToken
                    c.session.refreshToken = tokens.refreshToken
                    c.session.user = tokens.user
                    c.session.passwordCheck = withContext(Dispatchers.Default) { passwordHash(typed) }
                    true
                } catch (e: OfflineException) {
                    setDayCheck { copy(err = "Connect to the internet to check your password, or use your fingerprint or screen lock.", busy = false) }
                    // Offline leaves the typed password in place and skips confirming.
                    return@launch
                } catch (e: ApiException) {
                    // Any API error counts as a wrong password.
                    false
                }
            }
            if (ok) confirmedToday()
            else setDayCheck { copy(pw = "", busy = false, err = "That password isn't right.") }
        }
    }

    // ── Updates ─────────────────────────────────────────────────────────────────────
    /** The latest release when it is newer than this build. */
    val newerApp = MutableStateFlow<AppRelease?>(null)

    /** Update checks run at most once an hour. */
    private var updateCheckedAt = 0L

    /** Ask the server for the latest release. A failed check changes nothing. */
    fun checkForUpdate() {
        // 3,600,000 ms is one hour. The stamp starts at 0, so the first call always checks, and it
        // is set before the request, so a failed check also waits an hour.
        if (System.currentTimeMillis() - updateCheckedAt < 3_600_000) return
        updateCheckedAt = System.currentTimeMillis()
        viewModelScope.launch {
            val latest = try { c.api.latestApp() } catch (_: OfflineException) { null }
                catch (_: ApiException) { null }
            if (latest == null) return@launch
            // 16 is this build's version code.
            newerApp.value = if (latest.versionCode > 16) latest else null
        }
    }

    /** Open the server's download page. */
    fun openDownloadPage(): Boolean =
        _events.tryEmit(UiEvent.OpenUrl("${c.session.server}/"))

    // ── Notifications ───────────────────────────────────────────────────────────────
    /** Ask for notification permission once, on Android 13 and later. */
    fun maybeAskNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (c.session.notificationsAsked || Notices.allowed(getApplication<Application>())) return
        // Marked as asked before the request, so it is never repeated even if the event is not
        // delivered.
        c.session.notificationsAsked = true
        _events.tryEmit(UiEvent.AskNotifications)
    }

    fun notificationsAnswered(granted: Boolean) {
        // A denial changes nothing.
        if (granted) c.sync.request()
    }

    fun notificationSettings(): Boolean = _events.tryEmit(UiEvent.NotificationSettings)

    /** Follow a notice link: mark its notices read and open the screen it names.
     *  Links of an unknown kind do nothing. */
    fun openLink(link: String) {
        if (!signedIn.value || link.isBlank()) return
        // Text after the first colon; "iss:42" gives id "42", while "issues" gives "".
        val id = link.substringAfter(':', "")
        val role = data.value.role
        // Only admins reach the issues and admin screens; other roles land on home.
        val manager = role == Role.ADMIN
        val dest: List<Route>? = when (link.substringBefore(':')) {
            "issues" -> listOf(Route(if (manager) "issues" else "home"))
            "iss" -> listOf(Route(if (manager) "issues" else "home"), Route("iss", mapOf("id" to id)))
            "txn" -> listOf(Route("home"), Route("txn", mapOf("id" to id)))
            "crs" -> listOf(Route("home"), Route("credit", mapOf("id" to id)))
            "fin" -> listOf(Route("home"), Route("fin", mapOf("id" to id)))
            "req" -> listOf(Route("home"), Route("rqd", mapOf("id" to id)))
            "syncst" -> listOf(Route(if (manager) "amore" else "more"), Route("syncst"))
            else -> null
        }
        if (dest == null) return
        // Every notice carrying exactly this link is marked read.
        readNotices(data.value.notices.filter { it.link == link }.map { it.id })
        // Finance links open with an empty draft; the others keep the current one.
        if (link.startsWith("fin:")) go(dest, d = emptyMap())
        else go(dest)
        c.sync.request()
    }

    /** Queue read receipts for the unread notices among `ids` and clear the system
     *  notifications posted for their links. Already-read notices are left alone. */
    fun readNotices(ids: Collection<String>) {
        val unread = data.value.notices.filter { it.id in ids && it.readAt == null }
        if (unread.isEmpty()) return
        val unreadIds = unread.map { it.id }
        // All unread ids go in one op, labelled e.g. "3 notifications read".
        enqueue(OpKind.NOTICE_READ, apiJson.encodeToJsonElement(NoticeRead.serializer(), NoticeRead(unreadIds)),
            Effects(readNotices = unreadIds),
            if (unreadIds.size == 1) "Notification read" else "${unreadIds.size} notifications read")
        // System notifications are keyed by link, and several notices may share one.
        unread.map { it.link }.distinct().forEach { Notices.clear(getApplication<Application>(), it) }
    }

    // ── Location context ────────────────────────────────────────────────────────────
    fun myWarehouses(): List<String> {
        val d = data.value
        val me = d.me ?: return emptyList()
        // Only assigned locations that are active warehouses count.
        return me.locations.filter { d.locationById[it]?.let { l -> l.kind == LocationKind.WAREHOUSE && l.active } == true }
    }

    fun currentWarehouse(): String {
        val mine = myWarehouses()
        val cur = c.session.currentWarehouse
        // A stored warehouse is used only while it is still in the list; otherwise the first one,
        // or "" when there is none.
        return if (cur != null && mine.contains(cur)) cur else mine.firstOrNull().orEmpty()
    }

    fun switchWarehouse(id: String) {
        c.session.currentWarehouse = id
        set { copy(sheet = null) }
        toast("Now working in ${data.value.location(id)}")
    }

    /** Home card location: all for admins, the first assigned location for shop keepers and
     *  cashiers, the current warehouse for warehouse keepers. */
    fun myLoc(): String = when (data.value.role) {
        Role.ADMIN -> "ALL"
        // "" when the user has no assigned locations.
        Role.SHOP_KEEPER, Role.CASHIER -> data.value.me?.locations?.firstOrNull().orEmpty()
        Role.WAREHOUSE_KEEPER -> currentWarehouse()
    }
}
