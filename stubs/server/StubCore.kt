// Stand-in for the app's server (not part of the app): its in-memory state, sign-in, staff,
// devices, files and sync pull. The push ops are in StubOps.kt, sales and money in StubSales.kt,
// reports in StubReports.kt; StubServer.kt puts them on HTTP.
package com.elvazo.stock.stub

import com.elvazo.stock.api.ErrorCode
import com.elvazo.stock.api.FileUploadResponse
import com.elvazo.stock.api.LoginRequest
import com.elvazo.stock.api.PasswordChange
import com.elvazo.stock.api.StaffCreated
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.SyncPullResponse
import com.elvazo.stock.api.TokenResponse
import com.elvazo.stock.api.SyncOpResult
import com.elvazo.stock.format.PasswordCheck
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.HistoryEvent
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Notice
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.Vehicle
import com.elvazo.stock.rules.Names
import com.elvazo.stock.rules.StockBook
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

/** A refusal, sent as `{"error":{code,message,field}}` with [status]. */
internal class Fail(val status: Int, val code: String, override val message: String, val field: String? = null) :
    RuntimeException(message)

internal fun fail(code: String, message: String, field: String? = null): Nothing = throw Fail(statusOf(code), code, message, field)

internal fun statusOf(code: String) = when (code) {
    ErrorCode.UNAUTHENTICATED -> 401
    ErrorCode.FORBIDDEN -> 403
    ErrorCode.NOT_FOUND -> 404
    ErrorCode.VALIDATION -> 422
    else -> 409
}

internal class Account(var staff: Staff, var hash: String)
internal class StoredFile(val name: String, val mime: String, val bytes: ByteArray)
/** One booked batch of movements, for the reports. */
internal class Posted(val at: Instant, val moves: List<Movement>, val type: DocType?)
internal class UserNotice(val userId: String, var notice: Notice)

/** Everything the stand-in knows, kept in memory for the run; callers hold its lock. */
internal class StubCore(adminEmail: String, adminPassword: String) : Names {
    /** Access tokens live this many seconds (-Dstub.accessTtl). */
    val accessTtl = (System.getProperty("stub.accessTtl") ?: "900").toLong()

    /** The one change counter: op seq and pull cursor. */
    var seq = 0L
    fun tick() = ++seq

    val accounts = LinkedHashMap<String, Account>()
    private val access = HashMap<String, Pair<String, Long>>()
    private val refresh = HashMap<String, String>()
    val devices = HashMap<String, String>()

    val products = LinkedHashMap<String, Product>()
    val categories = LinkedHashMap<String, Category>()
    val locations = LinkedHashMap<String, Location>()
    val vehicles = LinkedHashMap<String, Vehicle>()
    val people = LinkedHashMap<String, Person>()
    val manufacturers = LinkedHashMap<String, Manufacturer>()
    val aliases = mutableListOf<ProductAlias>()

    val docs = LinkedHashMap<String, Doc>()
    val issues = LinkedHashMap<String, Issue>()
    val requests = LinkedHashMap<String, StockRequest>()
    val counts = LinkedHashMap<String, StockCount>()
    val uploads = LinkedHashMap<String, SalesUpload>()
    val finance = LinkedHashMap<String, FinanceRecord>()
    val credits = LinkedHashMap<String, CreditSale>()
    val notices = mutableListOf<UserNotice>()
    private var noticeNo = 0L

    val book = StockBook()
    val ledger = mutableListOf<Posted>()
    /** Applied ops by client_id, so a resent op gets its first answer. */
    val results = HashMap<String, SyncOpResult>()
    val files = HashMap<String, StoredFile>()
    private val signed = HashMap<String, String>()
    val uploadFiles = HashMap<String, ByteArray>()
    val uploadRows = HashMap<String, List<List<String>>>()
    private val counters = HashMap<String, Int>()
    private val random = SecureRandom()

    init {
        val id = "s-" + hex(8)
        accounts[id] = Account(
            Staff(id, adminEmail.substringBefore('@').ifBlank { "Admin" }, adminEmail.trim().lowercase(), role = Role.ADMIN),
            PasswordCheck.make(adminPassword),
        )
    }

    fun hex(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)
    fun now(): String = Instant.now().toString()
    /** Server ids: prefix and a running number, e.g. IN-0001. */
    fun newId(prefix: String) = "$prefix-" + counters.merge(prefix, 1, Int::plus)!!.toString().padStart(4, '0')
    fun event(by: Staff, text: String) = HistoryEvent(now(), by.name, text)

    override fun product(id: String) = products[id]?.name ?: id
    override fun location(id: String) = when (id) {
        "TR" -> "In transit"; "MF" -> "Manufacturer"; "CU" -> "Customer"; "ADJ" -> "Adjustment"
        else -> locations[id]?.name ?: id
    }
    fun isShop(id: String) = locations[id]?.kind == LocationKind.SHOP

    /** Books movements that passed StockRules.check. */
    fun post(moves: List<Movement>, type: DocType? = null) {
        if (moves.isEmpty()) return
        book.apply(moves)
        ledger += Posted(Instant.now(), moves, type)
    }

    /** A notice for each of [to]; ids are numeric strings. */
    fun notify(to: Collection<Account>, actor: Staff?, title: String, body: String, link: String, channel: String, seq: Long) {
        for (a in to) {
            if (a.staff.id == actor?.id || !a.staff.active) continue
            notices += UserNotice(a.staff.id, Notice((++noticeNo).toString(), title, body, link, channel, now(), seq = seq))
        }
    }
    fun admins() = accounts.values.filter { it.staff.role == Role.ADMIN }
    fun at(loc: String, vararg roles: Role) =
        accounts.values.filter { loc in it.staff.locations && (roles.isEmpty() || it.staff.role in roles) }

    // ---- sign-in -------------------------------------------------------------

    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tokens(a: Account): TokenResponse {
        val t = token(); val r = token()
        access[t] = a.staff.id to System.currentTimeMillis() + accessTtl * 1000
        refresh[r] = a.staff.id
        return TokenResponse(t, r, accessTtl, a.staff)
    }

    fun login(r: LoginRequest): TokenResponse {
        val a = accounts.values.firstOrNull { it.staff.email.equals(r.email.trim(), ignoreCase = true) }
        if (a == null || !a.staff.active || !PasswordCheck.matches(r.password, a.hash)) {
            fail(ErrorCode.UNAUTHENTICATED, "Wrong email or password.")
        }
        return tokens(a)
    }

    fun refresh(token: String): TokenResponse {
        val uid = refresh.remove(token) ?: fail(ErrorCode.UNAUTHENTICATED, "Your session has ended. Sign in again.")
        val a = accounts[uid]?.takeIf { it.staff.active } ?: fail(ErrorCode.UNAUTHENTICATED, "Your account is not active.")
        return tokens(a)
    }

    fun logout(token: String) { refresh.remove(token) }

    /** The account behind an `Authorization: Bearer` header. */
    fun user(header: String?): Account {
        val t = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: fail(ErrorCode.UNAUTHENTICATED, "Sign in first.")
        val (uid, until) = access[t] ?: fail(ErrorCode.UNAUTHENTICATED, "Your session has ended.")
        if (until < System.currentTimeMillis()) { access.remove(t); fail(ErrorCode.UNAUTHENTICATED, "Your session has expired.") }
        return accounts[uid]?.takeIf { it.staff.active } ?: fail(ErrorCode.UNAUTHENTICATED, "Your account is not active.")
    }

    fun admin(a: Account) {
        if (a.staff.role != Role.ADMIN) fail(ErrorCode.FORBIDDEN, "Only an admin can do this.")
    }

    fun changePassword(a: Account, r: PasswordChange) {
        if (!PasswordCheck.matches(r.currentPassword, a.hash)) {
            fail(ErrorCode.VALIDATION, "The current password is wrong.", "current_password")
        }
        if (r.newPassword.length < 8) fail(ErrorCode.VALIDATION, "Use at least 8 characters.", "new_password")
        a.hash = PasswordCheck.make(r.newPassword)
        a.staff = a.staff.copy(mustChangePassword = false)
        tick()
    }

    private fun temporary() = "T" + hex(9)

    fun createStaff(by: Account, s: StaffUpsert): StaffCreated {
        admin(by)
        val email = s.email.trim().lowercase()
        if (s.name.isBlank()) fail(ErrorCode.VALIDATION, "Enter a name.", "name")
        if (!email.contains('@')) fail(ErrorCode.VALIDATION, "Enter an email address.", "email")
        if (accounts.values.any { it.staff.email == email }) fail(ErrorCode.DUPLICATE, "$email already has an account.", "email")
        val id = "s-" + hex(8)
        val pw = temporary()
        accounts[id] = Account(
            Staff(id, s.name.trim(), email, s.phone, s.role, if (s.role == Role.ADMIN) emptyList() else s.locations, s.active, true),
            PasswordCheck.make(pw),
        )
        tick()
        return StaffCreated(id, pw)
    }

    fun resetPassword(by: Account, userId: String): String {
        admin(by)
        val a = accounts[userId] ?: fail(ErrorCode.NOT_FOUND, "No such staff member.")
        val pw = temporary()
        a.hash = PasswordCheck.make(pw)
        a.staff = a.staff.copy(mustChangePassword = true)
        tick()
        return pw
    }

    // ---- files ---------------------------------------------------------------

    fun saveFile(name: String, mime: String, bytes: ByteArray): FileUploadResponse {
        val id = "f-" + hex(12)
        files[id] = StoredFile(name, mime, bytes)
        return FileUploadResponse(id, "/api/v1/files/$id", bytes.size.toLong(), mime)
    }

    /** A path from the server root that fetches the file without a token. */
    fun signFile(id: String): String {
        if (id !in files) fail(ErrorCode.NOT_FOUND, "No such file.")
        val sig = token()
        signed[sig] = id
        return "/signed/$id?sig=$sig"
    }

    fun signedFile(id: String, sig: String?): StoredFile {
        if (sig == null || signed[sig] != id) fail(ErrorCode.FORBIDDEN, "This link is not valid.")
        return files[id] ?: fail(ErrorCode.NOT_FOUND, "No such file.")
    }

    // ---- pull ----------------------------------------------------------------

    fun pull(a: Account, since: Long): SyncPullResponse {
        // A cursor from before a restart of this stand-in is answered in full.
        val full = since <= 0L || since > seq
        val s = if (full) 0L else since
        return SyncPullResponse(
            cursor = seq, full = full, me = a.staff,
            products = products.values.toList(), categories = categories.values.toList(),
            locations = locations.values.toList(), vehicles = vehicles.values.toList(),
            people = people.values.toList(), manufacturers = manufacturers.values.toList(),
            staff = accounts.values.map { it.staff }, aliases = aliases.toList(),
            docs = docs.values.filter { it.seq > s }, issues = issues.values.filter { it.seq > s },
            requests = requests.values.filter { it.seq > s }, counts = counts.values.filter { it.seq > s },
            uploads = uploads.values.filter { it.seq > s }, balances = book.balances(),
            notices = notices.filter { it.userId == a.staff.id && it.notice.seq > s }.map { it.notice },
            financeRecords = finance.values.filter { it.seq > s }, creditSales = credits.values.filter { it.seq > s },
        )
    }
}
