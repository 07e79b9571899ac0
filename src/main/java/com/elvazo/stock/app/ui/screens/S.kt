/*
 * Builds the display pieces that screens read from the store, loaded data, UI state and sync
 * status: pills, labels, routes and row models. Document and issue values are looked up in Data,
 * formatted through Fmt and Dates, and packed into TxRow or DiscRow, whose taps push a "txn" or
 * "iss" screen onto the Store with the item's id. Role flags come from data.role, and top is the
 * last entry of ui.stack. The draft getters read the untyped maps ui.d and ui.v by key, and fall
 * back to an empty, false or zero value when the key is absent or holds another type.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.core.Data
import com.elvazo.stock.app.core.SyncStatus
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.CountDraft
import com.elvazo.stock.app.ui.DiscRow
import com.elvazo.stock.app.ui.LineDraft
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.ReceiveDraft
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.app.ui.TxRow
import com.elvazo.stock.app.ui.UiState
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Role

class S(
    val st: Store,
    val data: Data,
    val ui: UiState,
    val sync: SyncStatus,
    /** Null when no newer release is known. */
    val newerApp: com.elvazo.stock.api.AppRelease? = null,
) {
    /**
     * last() throws on an empty list, so ui.stack must hold at least one screen before this is
     * read.
     */
    val top get() = ui.stack.last()
    val role get() = data.role
    val isAdmin get() = role == Role.ADMIN
    val isShop get() = role == Role.SHOP_KEEPER
    val isWh get() = role == Role.WAREHOUSE_KEEPER
    val isCashier get() = role == Role.CASHIER
    // Also callable as functions.
    @JvmName("isAdminFn") fun isAdmin() = isAdmin
    @JvmName("isShopFn") fun isShop() = isShop
    @JvmName("isWhFn") fun isWh() = isWh
    @JvmName("isCashierFn") fun isCashier() = isCashier
    val me get() = data.me
    /**
     * "CU" and "MF" are reserved ids with fixed words, and a null id gives an empty string; every
     * other id goes to data.location.
     */
    fun L(id: String?): String = when (id) { null -> ""; "CU" -> "Customer"; "MF" -> "Manufacturer"; else -> data.location(id) }
    fun P(id: String) = data.productOrPlaceholder(id)
    fun n(v: Long): String = Fmt.n(v)
    fun sn(v: Long) = Fmt.signed(v)
    fun uw(pid: String, q: Long) = Fmt.unitWord(data.unit(pid), q)
    fun us(pid: String) = data.unit(pid).short
    fun qtyText(pid: String, q: Long) = Fmt.qty(q, data.unit(pid))
    /**
     * Each line's product id is turned into its unit before Fmt.totals sums the quantities, and
     * the empty text is passed through unchanged.
     */
    fun tot(lines: List<Pair<String, Long>>, empty: String = "Nothing added") =
        Fmt.totals(lines.map { data.unit(it.first) to it.second }, empty)
    fun totDoc(lines: List<com.elvazo.stock.model.DocLine>) = tot(lines.map { it.productId to it.qty })
    fun totDraft(lines: List<LineDraft>) = tot(lines.map { it.pid to it.qty })
    fun myLoc() = st.myLoc()
    /** Sees a location: admins see everything. */
    fun canSee(loc: String): Boolean = isAdmin || loc in (me?.locations ?: emptyList())

    // ── strings ───────────────────────────────────────────────
    fun stockLine(loc: String): String = if (canSee(loc)) "${n(data.sumLoc(loc))} units in stock"
    else when (data.locationById[loc]?.kind) { LocationKind.SHOP -> "Sales point"; else -> "Warehouse" }

    fun statusPill(d: Doc): Pill = when (d.status) {
        DocStatus.TRANSIT -> Pill("In transit", Tone.info)
        // An issue id missing from issueById counts as no discrepancy.
        DocStatus.QUARANTINED -> if (d.issueIds.any { data.issueById[it]?.kind?.isDiscrepancy == true }) Pill("Received · issue", Tone.warn) else Pill("Quarantined", Tone.warn)
        // A pickup reads "Collected" even if it has discrepancy issues, because that branch is
        // checked first.
        DocStatus.RECEIVED -> if (d.pickup) Pill("Collected", Tone.ok)
            else if (d.issueIds.any { data.issueById[it]?.kind?.isDiscrepancy == true }) Pill("Received · issue", Tone.warn)
            else Pill("Received", Tone.ok)
        DocStatus.VOIDED -> Pill("Voided", Tone.neutral)
        // Completed documents are told apart by type: charges show their sale category, preorders read as
        // supplied, adjustments as adjusted, everything else as released.
        DocStatus.COMPLETED -> when (d.type) {
            com.elvazo.stock.model.DocType.CHARGE -> Pill(d.saleCategory?.label ?: "Charged", Tone.warn)
            com.elvazo.stock.model.DocType.PREORDER -> Pill("Supplied", Tone.ok)
            com.elvazo.stock.model.DocType.ADJUSTMENT -> Pill("Adjusted", Tone.neutral)
            else -> Pill("Released", Tone.neutral)
        }
    }
    fun condPill(c: com.elvazo.stock.model.Condition): Pill = when (c) {
        com.elvazo.stock.model.Condition.GOOD -> Pill("Good", Tone.ok)
        com.elvazo.stock.model.Condition.DAMAGED -> Pill("Damaged", Tone.err)
        com.elvazo.stock.model.Condition.EXPIRED -> Pill("Expired", Tone.warn)
        com.elvazo.stock.model.Condition.HELD -> Pill("Held", Tone.neutral)
    }

    /**
     * Label for the document's type. A charge adds its sale category; an adjustment shows the subtype at the
     * start of its reason, before ` · `.
     */
    fun typeLabel(d: com.elvazo.stock.model.Doc): String {
        if (d.type == com.elvazo.stock.model.DocType.CHARGE) return "Charge · ${d.saleCategory?.label ?: ""}"
        if (d.type == com.elvazo.stock.model.DocType.ADJUSTMENT) {
            // Subtype = text before ` · `; long free text falls back to the generic label.
            val key = d.reason?.substringBefore(" · ")
            return when {
                key == null -> "Adjustment"
                // For example, the reason "Damaged or expired found · shelf" gives the key
                // "Damaged or expired found" and the label "Found at stock count". When there is
                // no " · ", substringBefore returns the whole reason as the key.
                key.startsWith("Damaged or expired found") -> "Found at stock count"
                // A key of 33 or more characters is treated as free text rather than a subtype.
                key.length > 32 -> "Adjustment"
                else -> key
            }
        }
        return if (d.type == com.elvazo.stock.model.DocType.TRANSFER && d.pickup) "Customer pickup" else d.type.label
    }

    /**
     * "ADJ" is a pseudo-location, and "MF" uses the document's own manufacturer name when one is
     * set.
     */
    fun fromName(d: com.elvazo.stock.model.Doc) =
        if (d.from == "MF") d.manufacturer ?: "Manufacturer" else if (d.from == "ADJ") "Adjustment" else L(d.from)
    /**
     * A charge to the customer shows whom it was charged to, and any other document to "CU" reads
     * "Customer".
     */
    fun toName(d: com.elvazo.stock.model.Doc) =
        if (d.to == "CU") (if (d.type == com.elvazo.stock.model.DocType.CHARGE) d.chargedTo ?: "Charged" else "Customer")
        else L(d.to)
    /**
     * A document whose source and target match, such as an adjustment in place, is shown at one
     * place instead of as a route.
     */
    fun route(d: com.elvazo.stock.model.Doc) =
        if (d.from == d.to) "At ${toName(d)}" else "${fromName(d)} → ${toName(d)}"
    /**
     * A single shared condition is returned, mixed conditions give null so no condition pill is
     * shown, and a document with no lines counts as GOOD.
     */
    fun docCond(d: com.elvazo.stock.model.Doc) = d.lines.map { it.condition }.distinct()
        .singleOrNull() ?: if (d.lines.isEmpty()) com.elvazo.stock.model.Condition.GOOD else null

    /**
     * The row is marked as waiting while the document id is still in data.pendingIds; callers may
     * replace the default tap, which opens the transaction screen.
     */
    fun txRow(d: com.elvazo.stock.model.Doc, onTap: () -> Unit = { st.push("txn", "id" to d.id) }) = TxRow(
        id = d.id, status = statusPill(d), route = route(d), qty = totDoc(d.lines),
        type = typeLabel(d), cond = docCond(d)?.let(::condPill),
        time = Dates.relative(d.createdAt), waiting = d.id in data.pendingIds, onTap = onTap)

    /**
     * Status checks come first; only an issue that is in none of those statuses but has some
     * resolved quantity reads "Partly resolved".
     */
    fun issueStatusPill(i: com.elvazo.stock.model.Issue): Pill = when {
        i.status == com.elvazo.stock.model.IssueStatus.RESOLVED -> Pill("Resolved · ${i.outcome?.label ?: "Returned"}", Tone.ok)
        i.status == com.elvazo.stock.model.IssueStatus.PENDING_REPLACEMENT -> Pill("Pending replacement", Tone.info)
        i.status == com.elvazo.stock.model.IssueStatus.AWAITING_STOCK -> Pill("Awaiting stock", Tone.info)
        i.resolvedQty > 0 -> Pill("Partly resolved", Tone.warn)
        else -> Pill("Open", Tone.err)
    }
    fun kindPill(i: com.elvazo.stock.model.Issue): Pill = when (i.kind) {
        com.elvazo.stock.model.IssueKind.DAMAGE -> Pill("Damage", Tone.warn)
        com.elvazo.stock.model.IssueKind.EXPIRED -> Pill("Expired", Tone.warn)
        com.elvazo.stock.model.IssueKind.FOUND -> Pill("Found", Tone.info)
        // Delivery issues split on over: an excess is a warning, and a shortfall is an error.
        com.elvazo.stock.model.IssueKind.DELIVERY -> Pill(if (i.over) "Over" else "Quantity", if (i.over) Tone.warn else Tone.err)
        com.elvazo.stock.model.IssueKind.COUNT -> Pill("Stock count", Tone.err)
        com.elvazo.stock.model.IssueKind.SALES -> Pill("Sales upload", Tone.err)
    }
    fun discRow(i: com.elvazo.stock.model.Issue) = DiscRow(
        id = i.id, kind = kindPill(i), status = issueStatusPill(i),
        title = P(i.productId).name,
        vari = when {
            // A resolved quarantine issue shows its full qty, otherwise what is outstanding; for
            // example, 4 outstanding gives "4", then the unit's short form, then the kind label in
            // lower case.
            i.kind.isQuarantine -> "${n(if (i.status == com.elvazo.stock.model.IssueStatus.RESOLVED) i.qty else i.outstanding)} ${us(i.productId)} ${i.kind.label.lowercase()}"
            i.over || i.kind == com.elvazo.stock.model.IssueKind.FOUND -> "+${n(i.qty)} ${us(i.productId)}"
            // Awaiting rows show what is still owed; other shorts show the shortfall as a negative quantity.
            i.status == com.elvazo.stock.model.IssueStatus.AWAITING_STOCK -> "${n(i.owed)} ${us(i.productId)} owed"
            else -> "${n(-(if (i.status == com.elvazo.stock.model.IssueStatus.RESOLVED) i.qty else i.outstanding))} ${us(i.productId)}"
        },
        variColor = when {
            // The colour branches follow the same order as the vari branches, so each text keeps
            // its matching colour.
            i.kind.isQuarantine -> C.warn
            i.over || i.kind == com.elvazo.stock.model.IssueKind.FOUND -> C.info
            else -> C.err
        },
        route = when {
            // Issues tied to one place show that place, while delivery issues show their route
            // from source to target.
            i.kind.isQuarantine || i.kind == com.elvazo.stock.model.IssueKind.FOUND -> "At ${L(i.locationId)}"
            i.kind == com.elvazo.stock.model.IssueKind.COUNT -> "${L(i.locationId)} · count"
            i.kind == com.elvazo.stock.model.IssueKind.SALES -> "${L(i.locationId)} · sales"
            else -> "${L(i.fromId)} → ${L(i.toId)}"
        },
        time = Dates.relative(i.raisedAt),
        onTap = { st.push("iss", "id" to i.id) })

    // ── views ─────────────────────────────────────────────────
    @Suppress("UNCHECKED_CAST") fun ds(k: String) = ui.d[k] as? String ?: ""
    /**
     * A missing or wrong-typed value in ui.d reads as false here, and as an empty string or 0 in
     * the neighbouring getters.
     */
    fun db(k: String) = ui.d[k] as? Boolean ?: false
    /**
     * Unlike di, this returns null when the value is absent, so an unset number can be told apart
     * from zero.
     */
    fun dl(k: String) = (ui.d[k] as? Number)?.toLong()
    fun di(k: String) = (ui.d[k] as? Number)?.toInt() ?: 0
    @Suppress("UNCHECKED_CAST") fun lines(k: String = "lines") = ui.d[k] as? List<LineDraft> ?: emptyList()
    @Suppress("UNCHECKED_CAST") fun strs(k: String) = ui.d[k] as? List<String> ?: emptyList()
    /**
     * recv and countDraft read the same "counts" key with different value types, so which one
     * applies depends on the screen that stored the drafts.
     */
    @Suppress("UNCHECKED_CAST") fun recv(): Map<String, ReceiveDraft> = ui.d["counts"] as? Map<String, ReceiveDraft> ?: emptyMap()
    @Suppress("UNCHECKED_CAST") fun countDraft(): Map<String, CountDraft> = ui.d["counts"] as? Map<String, CountDraft> ?: emptyMap()
    /**
     * ui.v is read with a caller-chosen default instead of the empty string.
     */
    @Suppress("UNCHECKED_CAST") fun vs(k: String, def: String = "") = ui.v[k] as? String ?: def
    fun vb(k: String) = ui.v[k] as? Boolean ?: false
    /**
     * The caller picks T, and an absent key gives null.
     */
    @Suppress("UNCHECKED_CAST") fun <T> vAny(k: String): T? = ui.v[k] as T?
    val showErr get() = db("showErr")
    fun today() = Dates.today()
}
