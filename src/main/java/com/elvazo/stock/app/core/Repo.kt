/*
 * Keeps a local copy of the server's data and the user's outbox of sync ops, and turns both into
 * one observable snapshot. load rebuilds server state and ops from LocalDb, applyPull writes a
 * pull response to disk in one transaction and then merges it into memory, and addOp, updateOps
 * and removeOp persist outbox changes. Every public mutator is synchronized on the repo and ends
 * with publish, which layers the effects of still-open ops over server state and pushes the result
 * to data. userId is only set by load, so ops are filtered against null until load runs.
 */
package com.elvazo.stock.app.core

import com.elvazo.stock.api.SyncPullResponse
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.model.Balance
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Notice
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.Vehicle
import com.elvazo.stock.rules.StockBook
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Local-first store. Holds the server's authoritative data (`ServerState`) and the user's
 * pending sync ops; applying those ops locally yields an instant optimistic view
 * (stock movements + the docs/requests/counts those ops create) before the server acks.
 *
 * The UI observes snapshots of `data` refreshed by [publish].
 */
class Repo(private val db: LocalDb) {

    // ── State ───────────────────────────────────────────────────────────────
    private var userId: String? = null
    /**
     * Replaced as a whole by load, applyPull and resetServerData, never changed in place, so
     * publish can read one consistent copy.
     */
    private var server = ServerState()
    /**
     * Holds the outbox for every user on this device in insertion order; publish and opsForUser
     * narrow it to the current user.
     */
    private var ops: List<PendingOp> = emptyList()
    /** Acked ops that a pull reclaimed in this run, by clientId. */
    private val synced = HashMap<String, PendingOp>()

    // ── Observable state ────────────────────────────────────────────────────
    private val _data = MutableStateFlow(Data())
    /**
     * Only publish writes to this, so a snapshot reflects state as of the last mutation.
     */
    val data: StateFlow<Data> = _data

    val cursor: Long get() = server.cursor
    val me: Staff? get() = server.me
    fun opsForUser(): List<PendingOp> = ops.filter { it.userId == userId }
    /** The acked op with this clientId, also once a pull has reclaimed it. */
    @Synchronized
    fun acked(clientId: String): PendingOp? = ops.find { it.clientId == clientId && it.status == "acked" } ?: synced[clientId]

    /**
     * A missing key or JSON that fails to decode gives an empty list, so one corrupt entry drops
     * that whole list.
     */
    private fun <T> list(key: String, s: KSerializer<T>): List<T> =
        db.kv(key)?.let { runCatching { apiJson.decodeFromString(ListSerializer(s), it) }.getOrNull() } ?: emptyList()

    /**
     * Each row is decoded on its own; rows that fail are skipped and the rest are kept.
     */
    private fun <T> records(kind: String, s: KSerializer<T>): List<T> =
        db.records(kind).mapNotNull { runCatching { apiJson.decodeFromString(s, it) }.getOrNull() }

    // ── Boot from disk ──────────────────────────────────────────────────────
    @Synchronized
    fun load(user: String?) {
        // Set before publish runs below, so the overlay uses this user's ops.
        userId = user
        server = ServerState(
            me = db.kv("me")?.let { runCatching { apiJson.decodeFromString(Staff.serializer(), it) }.getOrNull() },
            products = list("products", Product.serializer()),
            categories = list("categories", Category.serializer()),
            locations = list("locations", Location.serializer()),
            vehicles = list("vehicles", Vehicle.serializer()),
            people = list("people", Person.serializer()),
            manufacturers = list("manufacturers", Manufacturer.serializer()),
            staff = list("staff", Staff.serializer()),
            aliases = list("aliases", ProductAlias.serializer()),
            docs = records("doc", Doc.serializer()).associateBy { it.id },
            issues = records("issue", Issue.serializer()).associateBy { it.id },
            requests = records("request", StockRequest.serializer()).associateBy { it.id },
            counts = records("count", StockCount.serializer()).associateBy { it.id },
            uploads = records("upload", SalesUpload.serializer()).associateBy { it.id },
            balances = list("balances", Balance.serializer()),
            notices = records("notice", Notice.serializer()).associateBy { it.id },
            financeRecords = records("finance", FinanceRecord.serializer()).associateBy { it.id },
            creditSales = records("credit", CreditSale.serializer()).associateBy { it.id },
            cursor = db.kv("cursor")?.toLongOrNull() ?: 0L,
            lastSync = db.kv("last_sync")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        )
        // Outbox rows that fail to decode are left out of memory; nothing here deletes them from
        // disk.
        ops = db.outbox().mapNotNull { runCatching { apiJson.decodeFromString(PendingOp.serializer(), it) }.getOrNull() }
        publish()
    }

    // ── Apply a pull response transactionally ───────────────────────────────
    @Synchronized
    fun applyPull(r: SyncPullResponse) {
        // A full pull starts from empty state, so records missing from the response disappear; an
        // incremental pull merges into current state.
        val base = if (r.full) ServerState() else server
        // Capped at 200 by numeric id, largest first, with non-numeric ids counted as 0. For
        // example, 190 stored plus 20 new distinct ids gives 210, and the 10 with the smallest ids
        // are dropped.
        val notices = (base.notices + r.notices.associateBy { it.id }).let { all ->
            if (all.size > 200) all.values.sortedByDescending { it.id.toLongOrNull() ?: 0 }
                .take(200).associateBy { it.id } else all
        }
        // Disk writes happen in one transaction, and in-memory state is replaced only after db.tx
        // returns.
        db.tx {
            if (r.full) db.clearServerData(this)
            // List-type data is overwritten whole on each pull; record kinds below are upserted
            // per id, so an incremental pull only adds or replaces records.
            db.putKv(this, "me", apiJson.encodeToString(Staff.serializer(), r.me))
            db.putKv(this, "products", apiJson.encodeToString(ListSerializer(Product.serializer()), r.products))
            db.putKv(this, "categories", apiJson.encodeToString(ListSerializer(Category.serializer()), r.categories))
            db.putKv(this, "locations", apiJson.encodeToString(ListSerializer(Location.serializer()), r.locations))
            db.putKv(this, "vehicles", apiJson.encodeToString(ListSerializer(Vehicle.serializer()), r.vehicles))
            db.putKv(this, "people", apiJson.encodeToString(ListSerializer(Person.serializer()), r.people))
            db.putKv(this, "manufacturers", apiJson.encodeToString(ListSerializer(Manufacturer.serializer()), r.manufacturers))
            db.putKv(this, "staff", apiJson.encodeToString(ListSerializer(Staff.serializer()), r.staff))
            db.putKv(this, "aliases", apiJson.encodeToString(ListSerializer(ProductAlias.serializer()), r.aliases))
            db.putKv(this, "balances", apiJson.encodeToString(ListSerializer(Balance.serializer()), r.balances))
            r.docs.forEach { db.putRecord(this, "doc", it.id, apiJson.encodeToString(Doc.serializer(), it)) }
            r.issues.forEach { db.putRecord(this, "issue", it.id, apiJson.encodeToString(Issue.serializer(), it)) }
            // Requests flagged deleted are removed from disk here and filtered out of memory in
            // the copy below, so both stay in step.
            r.requests.forEach { if (it.deleted) db.deleteRecord(this, "request", it.id) else db.putRecord(this, "request", it.id, apiJson.encodeToString(StockRequest.serializer(), it)) }
            r.counts.forEach { db.putRecord(this, "count", it.id, apiJson.encodeToString(StockCount.serializer(), it)) }
            r.uploads.forEach { db.putRecord(this, "upload", it.id, apiJson.encodeToString(SalesUpload.serializer(), it)) }
            // The second line below deletes from disk every stored or incoming notice that the 200 cap
            // removed, so the disk matches the trimmed map.
            r.notices.forEach { db.putRecord(this, "notice", it.id, apiJson.encodeToString(Notice.serializer(), it)) }
            ((base.notices.keys) + r.notices.map { it.id }).forEach { if (it !in notices) db.deleteRecord(this, "notice", it) }
            r.financeRecords.forEach { db.putRecord(this, "finance", it.id, apiJson.encodeToString(FinanceRecord.serializer(), it)) }
            r.creditSales.forEach { db.putRecord(this, "credit", it.id, apiJson.encodeToString(CreditSale.serializer(), it)) }
            // Stored in the same transaction as the data, so the cursor on disk always matches the
            // data written with it.
            db.putKv(this, "cursor", r.cursor.toString())
            db.putKv(this, "last_sync", Instant.now().toString())
        }
        // Mirrors the disk writes above: list data is replaced, while record maps are overlaid on
        // base by id.
        server = base.copy(
            me = r.me, products = r.products, categories = r.categories,
            locations = r.locations, vehicles = r.vehicles,
            people = r.people, manufacturers = r.manufacturers,
            staff = r.staff, aliases = r.aliases,
            docs = base.docs + r.docs.associateBy { it.id },
            issues = base.issues + r.issues.associateBy { it.id },
            requests = (base.requests + r.requests.associateBy { it.id }).filterValues { !it.deleted },
            counts = base.counts + r.counts.associateBy { it.id },
            uploads = base.uploads + r.uploads.associateBy { it.id },
            notices = notices,
            financeRecords = base.financeRecords + r.financeRecords.associateBy { it.id },
            creditSales = base.creditSales + r.creditSales.associateBy { it.id },
            balances = r.balances, cursor = r.cursor, lastSync = Instant.now()
        )
        // Reclaim acked ops at or below the new cursor — their changes are now in server state. Their
        // results stay readable through [synced].
        ops.filter { it.status == "acked" && (it.serverSeq ?: 0) <= r.cursor }
            .forEach { db.deleteOp(it.clientId); synced[it.clientId] = it }
        // With cursor 50, an acked op with serverSeq 48 is dropped and one with 52 stays for
        // publish to overlay. An acked op with null serverSeq counts as 0 and is reclaimed on any
        // non-negative cursor.
        ops = ops.filterNot { it.status == "acked" && (it.serverSeq ?: 0) <= r.cursor }
        publish()
    }

    @Synchronized
    fun resetServerData() {
        // Clears server data only; the outbox is kept, so open ops are still overlaid on the empty
        // state.
        db.tx { db.clearServerData(this) }
        server = ServerState()
        publish()
    }

    /**
     * Takes the highest ord among ops still held, across all users, plus one, and gives 1 when
     * there are none; reclaimed ops no longer count.
     */
    @Synchronized
    fun nextOrd(): Long = (ops.maxOfOrNull { it.ord } ?: 0) + 1

    @Synchronized
    fun addOp(op: PendingOp) {
        // Disk first, then memory; an op with the same clientId is replaced and moves to the end
        // of the list.
        db.putOp(op.clientId, op.ord, op.userId, apiJson.encodeToString(PendingOp.serializer(), op))
        ops = ops.filterNot { it.clientId == op.clientId } + op
        publish()
    }

    @Synchronized
    fun updateOps(updated: List<PendingOp>) {
        // No publish when there is nothing to update.
        if (updated.isEmpty()) return
        updated.forEach { db.putOp(it.clientId, it.ord, it.userId, apiJson.encodeToString(PendingOp.serializer(), it)) }
        val byId = updated.associateBy { it.clientId }
        // Updates keep each op's position; an update whose clientId isn't already held is written
        // to disk but not added to memory.
        ops = ops.map { byId[it.clientId] ?: it }
        publish()
    }

    @Synchronized
    fun removeOp(clientId: String) {
        // Deleted from disk and memory whatever its status; synced is left as it is.
        db.deleteOp(clientId)
        ops = ops.filterNot { it.clientId == clientId }
        publish()
    }

    /** Overlay records by id, keeping all. */
    private fun <T> merge(base: Map<String, T>, extra: List<T>, id: (T) -> String): Map<String, T> =
        if (extra.isEmpty()) base else base + extra.associateBy(id)

    /** Overlay entities by identity; newly-added entities are appended. */
    private fun <T> mergeList(base: List<T>, extra: List<T>, id: (T) -> String): List<T> {
        // Known entities keep their position and take the replacement from extra. New ones are
        // appended in extra's order, so base [a,b] with extra [b',c] gives [a,b',c].
        if (extra.isEmpty()) return base
        val byId = extra.associateBy(id)
        val known = base.map { byId[id(it)] ?: it }
        val added = extra.filter { e -> base.none { id(it) == id(e) } }
        return known + added
    }

    /** Recompute the observable snapshot: server authoritative state + optimistic overlay of open ops. */
    @Synchronized
    fun publish() {
        // Read once so the whole pass works on the same server state and cursor.
        val s = server
        val mine = ops.filter { it.userId == userId }
        // An acked op above the cursor is still overlaid because the server data held here doesn't
        // include it yet; with cursor 40, an op acked at serverSeq 41 stays open. Ops with any
        // other status add nothing.
        val open = mine.filter { it.status == "pending" || (it.status == "acked" && (it.serverSeq ?: 0) > s.cursor) }
        // Starts from server balances and applies each open op's movements in outbox order.
        val stock = StockBook(s.balances).also { b -> open.forEach { b.apply(it.effects.movements) } }

        // Local copies are overlaid op by op, so a later op's record wins over an earlier one with
        // the same id.
        var docs = s.docs; var issues = s.issues; var requests = s.requests; var counts = s.counts
        var products = s.products; var categories = s.categories
        var vehicles = s.vehicles; var people = s.people
        var manufacturers = s.manufacturers; var locations = s.locations; var staff = s.staff
        var notices = s.notices; var financeRecords = s.financeRecords; var creditSales = s.creditSales
        // Filled only from pending ops and only for ids absent from server state.
        val optimistic = HashSet<String>() // records that don't exist on server yet
        for (op in open) {
            val fx = op.effects
            docs = merge(docs, fx.docs) { it.id }
            // Only pending ops flag optimistic records; acked ones already exist on the server.
            if (op.status == "pending") fx.docs.forEach { if (it.id !in s.docs) optimistic += it.id }
            issues = merge(issues, fx.issues) { it.id }
            if (op.status == "pending") fx.issues.forEach { if (it.id !in s.issues) optimistic += it.id }
            requests = merge(requests, fx.requests) { it.id }
            // A pending create is flagged by its tempId while the server doesn't have it yet.
            if (op.status == "pending" && op.tempId != null && fx.requests.any { it.id == op.tempId && it.id !in s.requests })
                optimistic += op.tempId
            // Applied after this op's merge, so a request this op both adds and deletes ends up
            // absent, though a later op can add it back.
            requests = requests - fx.deletedRequests.toSet()
            counts = merge(counts, fx.counts) { it.id }
            products = mergeList(products, fx.products) { it.id }
            categories = mergeList(categories, fx.categories) { it.id }
            vehicles = mergeList(vehicles, fx.vehicles) { it.id }
            people = mergeList(people, fx.people) { it.id }
            manufacturers = mergeList(manufacturers, fx.manufacturers) { it.id }
            locations = mergeList(locations, fx.locations) { it.id }
            // Each reference list is overlaid by id; ids not yet on the server are added but not
            // marked optimistic.
            staff = mergeList(staff, fx.staff) { it.id }
            // Reflect mark-as-read optimistically.
            fx.readNotices.forEach { nid ->
                notices[nid]?.takeIf { it.readAt == null }?.let { notices = notices + (nid to it.copy(readAt = op.createdAt)) }
            }
            financeRecords = merge(financeRecords, fx.financeRecords) { it.id }
            creditSales = merge(creditSales, fx.creditSales) { it.id }
            // Credit sales are flagged like docs and issues; finance records and counts never are.
            if (op.status == "pending") fx.creditSales.forEach { if (it.id !in s.creditSales) optimistic += it.id }
        }

        // Lists are sorted for display: products by lowercase name, and most records newest first,
        // with id as a tie-breaker where one is given.
        _data.value = Data(
            ready = true,
            me = s.me,
            products = products.sortedBy { it.name.lowercase() },
            categories = categories,
            locations = locations,
            vehicles = vehicles,
            people = people,
            manufacturers = manufacturers,
            staff = staff,
            aliases = s.aliases,
            docs = docs.values.sortedWith(compareByDescending<Doc> { it.createdAt }.thenByDescending { it.id }),
            issues = issues.values.sortedWith(compareByDescending<Issue> { it.raisedAt }.thenByDescending { it.id }),
            requests = requests.values.sortedByDescending { it.createdAt },
            counts = counts.values.sortedByDescending { it.countedAt },
            uploads = s.uploads.values.sortedByDescending { it.uploadedAt },
            notices = notices.values.sortedWith(compareByDescending<Notice> { it.createdAt }.thenByDescending { it.id.toLongOrNull() ?: 0L }),
            financeRecords = financeRecords.values.sortedWith(compareByDescending<FinanceRecord> { it.periodTo }.thenByDescending { it.id }),
            creditSales = creditSales.values.sortedWith(compareByDescending<CreditSale> { it.createdAt }.thenByDescending { it.id }),
            stock = stock,
            ops = mine,
            pendingIds = optimistic,
            cursor = s.cursor,
            lastSync = s.lastSync
        )
    }
}
