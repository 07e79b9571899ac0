/*
 * Builds the issue screens: a list of open and resolved issues filtered by type, a detail page for
 * one issue, a resolve flow, a reopen sheet and a report form for damaged, expired or untracked
 * stock. Each screen reads its tab, filter and form inputs through string keys such as "issTab",
 * "out", "q" and "note", and rebuilds its blocks from data on every call. Resolving asks
 * StockRules.resolve and StockRules.check for a ResolutionPlan and previews its movements with
 * movementEffects. On submit, applyResolve turns that same plan into local docs and issue updates
 * and queues them with a wire payload through st.enqueue. Reopening reverses the movements of live
 * resolution docs and voids their charge docs, and reporting damaged or expired units moves them
 * out of good stock at once.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.IssuePending
import com.elvazo.stock.api.IssueReopen
import com.elvazo.stock.api.IssueReport
import com.elvazo.stock.api.IssueResolve
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Chip
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Outcome
import com.elvazo.stock.model.Role
import com.elvazo.stock.rules.ResolutionPlan
import com.elvazo.stock.rules.StockRules
import java.time.Instant
import java.util.UUID
import kotlin.math.abs

/**
 * Charged-to name used for written-off sales on the charge doc, in the resolve preview and in the
 * resolve banners; no person id is ever sent with it.
 */
private const val COMPANY = "Acme (company)"
/**
 * Value stored under "out" for the hold-for-replacement choice. Outcome has no entry with this
 * name, so pick stays null while it is selected, and the quantity, charge and preview blocks stay
 * hidden.
 */
private const val PENDING = "PENDING"

/** Nets movements per place, condition and product into the rows that show what happens to stock. */
fun S.movementEffects(ms: List<Movement>): List<B.Effect> =
    ms.groupBy { Triple(it.locationId, it.condition, it.productId) }.mapNotNull { (key, group) ->
        val net = group.sumOf { it.delta }
        // Deltas cancel within a key, so a group that nets to zero gives no row and mapNotNull
        // drops it. For example, -5 GOOD and +5 GOOD for one product at one place show nothing.
        if (net == 0L) null else {
            // Condition is part of the key, so -3 GOOD and +3 DAMAGED at one shop give two rows.
            // Transit rows in good condition show only "In Transit", other good stock reads as
            // Available, and every other condition uses its label.
            val (loc, cond, pid) = key
            B.Effect(
                (if (loc == "TR") "In Transit" else L(loc)) +
                    (if (loc == "TR" && cond == Condition.GOOD) "" else " · " + (if (cond == Condition.GOOD) "Available" else cond.label)),
                sn(net) + " " + uw(pid, abs(net)),
                when {
                    // Order decides the colour: a transit row is info whatever its sign, a gain in
                    // a non-good condition is a warning, a good gain is ok, and every remaining
                    // case, which is any loss, is an error.
                    loc == "TR" -> C.info
                    net > 0 && cond != Condition.GOOD -> C.warn
                    net > 0 -> C.ok
                    else -> C.err
                },
            )
        }
    }

/**
 * Lists issues by status tab and type chip, with "open" and "All" as defaults when the keys are
 * unset.
 */
internal fun S.issuesScreen(): Screen {
    val tab = vs("issTab", "open")
    val f = vs("issType", "All")           // All | Discrepancies | Damage | Expired
    // Discrepancies keeps any kind whose isQuarantine is false. Any chip value other than the
    // three named ones lets every issue through.
    val typeOk: (Issue) -> Boolean = { i ->
        when (f) {
            "Damage" -> i.kind == IssueKind.DAMAGE
            "Expired" -> i.kind == IssueKind.EXPIRED
            "Discrepancies" -> !i.kind.isQuarantine
            else -> true
        }
    }
    // The segment counts come from pool, after the type filter, so changing the chip also changes
    // the open and resolved totals.
    val pool = data.issues.filter(typeOk)
    // Open means any status other than RESOLVED, so AWAITING_STOCK and PENDING_REPLACEMENT issues
    // stay on the open tab.
    val open = pool.filter { it.status != IssueStatus.RESOLVED }
    val shown = if (tab == "open") open else pool.filter { it.status == IssueStatus.RESOLVED }
    // The outstanding headline is built only for the Damage and Expired chips, from the open
    // records of that single kind. For the other chips the list is empty and the tally is skipped.
    val quarantineTotal = if (f == "Damage" || f == "Expired") open else emptyList()

    return Screen(body = Body.Blocks(buildList<B> {
        add(B.H1("Issues"))
        // The resolved count is pool minus open. This equals the resolved tab's size, because each
        // pooled issue is either RESOLVED or counted as open.
        add(B.Seg(listOf("open" to "Open · ${open.size}", "resolved" to "Resolved · ${pool.size - open.size}").map { (key, label) ->
            B.SegItem(label, tab == key) { st.setV("issTab" to key) }
        }))
        add(B.ChipRow(listOf("All", "Discrepancies", "Damage", "Expired").map { t ->
            Chip(t, f == t) { st.setV("issType" to t) }
        }))
        // Damage and expired records carry a headline of what is still outstanding.
        if (tab == "open" && quarantineTotal.isNotEmpty()) {
            add(B.Tally(listOf(
                B.TallyItem(if (f == "Damage") "Damaged outstanding" else "Expired outstanding", tot(quarantineTotal.map { it.productId to it.outstanding }), C.warn),
                B.TallyItem("Records", quarantineTotal.size.toString()),
            )))
        }
        // An empty tab shows wording that depends on which tab is active; otherwise each issue
        // becomes a row through discRow.
        if (shown.isEmpty()) add(B.Empty(
            "ok",
            if (tab == "open") "Nothing open" else "Nothing resolved yet",
            if (tab == "open") "When a delivery, count or damage needs a decision, it will appear here." else "Resolved issues are kept here for the audit trail.",
        )) else add(B.DiscList(shown.map { discRow(it) }))
    }), appBar = false, tabs = true)
}

/**
 * Gives each of the six IssueKind values a heading. A delivery issue with over set reads as a
 * surplus rather than a shortfall.
 */
fun S.issueTypeLabel(i: Issue): String = when (i.kind) {
    IssueKind.DELIVERY -> if (i.over) "Delivery · more than sent" else "Delivery discrepancy"
    IssueKind.COUNT -> "Stock count discrepancy"
    IssueKind.SALES -> "Sales upload discrepancy"
    IssueKind.DAMAGE -> "Damaged stock"
    IssueKind.EXPIRED -> "Expired stock"
    IssueKind.FOUND -> "Untracked stock found"
}

/**
 * Detail page for the issue whose id is the route argument. A missing argument becomes the empty
 * string, and an unknown id shows an empty state instead of failing.
 */
internal fun S.issueScreen(): Screen {
    val id = top.arg("id") ?: ""
    val iss = data.issueById[id] ?: return Screen(id, body = Body.Blocks(listOf(B.Empty("flag", "Issue not found", "It may still be syncing."))))
    val p = P(iss.productId); val unit = " " + p.unit.short
    // An id in pendingIds still has a queued op. canAct needs both admin and no queued op, so
    // Resolve, Product Found and Reopen stay hidden until that op syncs.
    val queued = iss.id in data.pendingIds
    val resolved = iss.status == IssueStatus.RESOLVED
    val canAct = isAdmin && !queued

    // Quarantine and found issues show one quantity split into resolved and outstanding. Every
    // other kind shows the two sides of the mismatch instead.
    val counts = if (iss.kind.isQuarantine || iss.kind == IssueKind.FOUND) listOf(
        B.TallyItem(if (iss.kind == IssueKind.FOUND) "Found" else iss.kind.label, "${n(iss.qty)}$unit"),
        B.TallyItem("Resolved", n(iss.resolvedQty), if (iss.resolvedQty > 0) C.ok else C.text),
        B.TallyItem("Outstanding", n(iss.outstanding), if (iss.outstanding > 0) C.warn else C.ok),
    ) else {
        // Count and sales issues get their own labels. Delivery, and any other kind that reaches
        // this branch, uses Sent and Received.
        val (sl, rl) = when (iss.kind) {
            IssueKind.COUNT -> "Expected" to "Counted"
            IssueKind.SALES -> "Sold" to "In stock"
            else -> "Sent" to "Received"
        }
        // listOfNotNull leaves out the Damaged tile when nothing was damaged, so the tile count
        // varies from three to four.
        listOfNotNull(
            B.TallyItem(sl, n(iss.sent)), B.TallyItem(rl, n(iss.received)),
            if (iss.damaged > 0) B.TallyItem("Damaged", n(iss.damaged), C.warn) else null,
            when {
                // The last tile shows one of three states. Awaiting stock shows the owed units. An
                // open, partly resolved issue shows the remainder with + when over and − when
                // short. Otherwise it shows received minus sent: 40 received of 50 sent gives -10.
                iss.status == IssueStatus.AWAITING_STOCK ->
                    B.TallyItem("Awaiting stock", n(iss.owed), C.info)
                !resolved && iss.resolvedQty > 0 ->
                    B.TallyItem("Still open", "${if (iss.over) "+" else "−"}${n(iss.outstanding)}", if (iss.over) C.info else C.err)
                else -> B.TallyItem("Variance", sn(iss.received - iss.sent), if (iss.over) C.info else C.err)
            },
        )
    }

    // For a delivery the label is the source doc's type label when that doc is loaded, and the
    // plain word otherwise.
    val sourceAction = when (iss.kind) {
        IssueKind.DELIVERY -> data.docById[iss.sourceDocId]?.type?.label ?: "Delivery"
        IssueKind.COUNT -> "Stock count"; IssueKind.SALES -> "Sales record"
        else -> "Source record"
    }

    // Driver trail: how the driver's recent trips went.
    val trips = iss.driver?.let { d -> data.docs.filter { it.type.isDelivery && it.driver == d }.take(6) }.orEmpty()
    // Takes up to six of the driver's delivery docs, in data.docs order. trail is null when the
    // issue has no driver or no doc matches, and then no block is added.
    val trail = trips.takeIf { it.isNotEmpty() }?.let { ts ->
        val rows = ts.map { t ->
            val short = t.lines.sumOf { (it.qty - (it.received ?: it.qty)).coerceAtLeast(0L) }
            val hurt = t.lines.sumOf { it.damaged ?: 0L }
            // Transit wins over everything, and shortage wins over damage. A trip that was both
            // short and damaged is labelled only as short.
            val (label, color) = when {
                t.status == DocStatus.TRANSIT -> "In transit" to C.info
                short > 0 -> "${tot(t.lines.map { it.productId to (it.qty - (it.received ?: it.qty)).coerceAtLeast(0L) }.filter { it.second > 0 })} short" to C.err
                hurt > 0 -> "${n(hurt)} damaged" to C.warn
                else -> "Matched" to C.ok
            }
            B.TrailRow(t.id, Dates.relativeDay(t.createdAt), label, color)
        }
        // Trips are counted as short by colour. Only the short branch above uses C.err, so this
        // count matches that label exactly.
        val shortTrips = rows.count { it.color == C.err }
        B.Trail("Driver trail · ${iss.driver}", if (shortTrips > 0) "$shortTrips of the last ${rows.size} trips had a shortage." else "No shortages on recent trips.", rows)
    }
    // A source id starting with CNT always gets a link to the count screen, even if no doc for it
    // is loaded. Any other source id gets a link only when its doc is in docById.
    val related = buildList<MenuItem> {
        val sid = iss.sourceDocId
        if (sid != null) {
            when {
                sid.startsWith("CNT") -> add(MenuItem("clip", "$sourceAction $sid", "Open the count", C.brand50, C.brandInk) { st.push("cntd", "id" to sid) })
                data.docById.containsKey(sid) -> add(MenuItem("file", "$sourceAction $sid", data.docById[sid]?.let { route(it) }.orEmpty(), C.brand50, C.brandInk) { st.push("txn", "id" to sid) })
            }
        }
        // Resolution docs that are not loaded are skipped. Charge docs get their own icon, and any
        // doc with an amount has it appended to the subtitle.
        iss.resolutionDocIds.forEach { rid ->
            data.docById[rid]?.let { add(MenuItem(if (it.type == DocType.CHARGE) "naira" else "file", "${typeLabel(it)} · ${it.id}", route(it) + (it.amount?.let { a -> " · ${Fmt.naira(a)}" }.orEmpty()), C.line, C.text2) { st.push("txn", "id" to it.id) }) }
        }
    }

    // The foot appears only for an admin with nothing queued, on an unresolved issue that has
    // units outstanding. Product Found is added as a second button only for delivery shortages,
    // not for surplus deliveries.
    return Screen(iss.id, iss.kind.label + " · " + p.name, body = Body.Blocks(buildList<B> {
        // Shown while an op for this issue is still queued on the device.
        if (queued) add(B.Banner(Tone.neutral, "cloudOff", "Waiting to sync", "Saved on this phone. Admin sees it once it syncs."))

        add(B.Status(issueTypeLabel(iss), "Raised ${Dates.relative(iss.raisedAt)}", issueStatusPill(iss)))
        add(B.Head(p.name))
        add(B.Tally(counts))
        // Partly resolved: the issue stays open for the rest.
        if (!resolved && iss.resolvedQty > 0 && iss.outstanding > 0) add(B.Banner(Tone.info, "info",
            "${n(iss.resolvedQty)} of ${n(iss.qty)} resolved",
            "${qtyText(iss.productId, iss.outstanding)} still need a decision, so the issue stays open."))
        // Set by the pending path of the resolve screen. The issue keeps its outstanding units and
        // can still be resolved.
        if (iss.status == IssueStatus.PENDING_REPLACEMENT) {
            add(B.Banner(Tone.info, "clock", "Pending replacement",
                "Waiting for the replacement units. Resolve the issue when they arrive."))
        }
        // Owed units come from pre-order resolutions. The banner's text says the issue closes
        // itself once stock arrives.
        if (iss.owed > 0) add(B.Banner(Tone.info, "clock", "Pre-order · ${qtyText(iss.productId, iss.owed)} awaiting stock",
            "The customers have paid. The units come off ${L(iss.locationId)}'s stock as soon as it arrives, by delivery or customer pickup, and the issue then closes itself."))
        // The remark takes precedence. If it is blank the reason is used instead, and the block is
        // skipped when both are blank.
        iss.remark.ifBlank { iss.reason ?: "" }.takeIf { it.isNotBlank() }?.let { add(B.Text("What happened · ${iss.raisedBy}", it)) }
        // The route block appears only for a delivery that has both a sender and a receiver.
        if (iss.kind == IssueKind.DELIVERY && iss.fromId != null && iss.toId != null) {
            add(B.Move(L(iss.fromId), L(iss.toId), "${n(iss.sent)}$unit sent"))
        }

        // Rows are always passed, with empty strings where there is no value. Location is blanked
        // for deliveries, and condition is filled in only for a delivery in a non-good condition.
        add(B.Kv(listOf(
            B.KvRow("Location", if (iss.kind == IssueKind.DELIVERY) "" else L(iss.locationId)),
            B.KvRow("Condition", if (iss.condition != Condition.GOOD && iss.kind == IssueKind.DELIVERY) iss.condition.label else ""),
            // The reason is already shown under "What happened" when there is no remark.
            B.KvRow("Reason", if (iss.remark.isBlank()) "" else (iss.reason ?: "")),
            B.KvRow("Source", iss.source),
            B.KvRow("Waybill", iss.waybill ?: "", true),
            B.KvRow("Vehicle", iss.vehicle ?: ""),
            B.KvRow("Driver", iss.driver ?: ""),
            B.KvRow("Escorts", iss.escorts.joinToString(" · ")),
            B.KvRow("Recorded by", iss.raisedBy),
        )))

        // The related menu is added only when at least one source or resolution link was found.
        related.takeIf { it.isNotEmpty() }?.let { add(B.Menu(it)) }
        trail?.let { add(it) }
        // evidenceThumbs may return null, and then no evidence block is added.
        evidenceThumbs(iss.evidence)?.let { add(it) }
        (iss.resolutionNote?.takeIf { it.isNotBlank() })?.let { add(B.Text("Resolution remark${iss.resolvedBy?.let { b -> " · $b" }.orEmpty()}", it)) }
        // The history is shown in list order, each entry with its relative time.
        add(B.Timeline("History", iss.history.map { B.TimelineItem(it.text, Dates.relative(it.at)) }))
        // Reopen stays available once anything has been resolved.
        if (canAct && (resolved || iss.resolvedQty > 0)) add(B.Btn("Reopen Issue", "secondary", "ret") { reopenSheet(iss) })
    }), load = readOnOpen("iss:${iss.id}"),
        foot = if (canAct && !resolved && iss.outstanding > 0) Foot(
            primary = FootBtn("Resolve", { startResolve(iss) }),
            secondary = if (iss.kind == IssueKind.DELIVERY && !iss.over) FootBtn("Product Found", { startResolve(iss, Outcome.PRODUCT_FOUND) }) else null,
        ) else null)
}

/** Opens the resolve flow for an issue, optionally with an outcome already chosen. */
fun S.startResolve(i: Issue, outcome: Outcome? = null) {
    // Pushes the resolve route and resets every draft key of the "res" flow, so nothing carries
    // over from an earlier resolve. The quantity starts at the full outstanding amount, loc at the
    // receiving place (or the issue's own place when toId is null), and the condition at GOOD.
    st.go(ui.stack + Route("res", mapOf("id" to i.id)), d = mapOf(
        "flow" to "res", "out" to (outcome?.name ?: ""), "q" to i.outstanding,
        "loc" to (i.toId ?: i.locationId), "cond" to "GOOD",
        "who" to "", "whoName" to "", "amount" to "", "note" to "", "photo" to "", "showErr" to false))
}

/**
 * An unknown location id counts as not a shop. This predicate is handed to StockRules to decide
 * where a sale is rung.
 */
private fun S.isShop(id: String) = data.locationById[id]?.kind == LocationKind.SHOP

/** What an outcome means here, in plain words. */
private fun S.outcomeSub(i: Issue, o: Outcome): String {
    // dest is where a delivery was heading, and here is the issue's own location. The two differ
    // only for deliveries that carry a toId.
    val dest = L(i.toId ?: i.locationId)
    val here = L(i.locationId)
    // A charge whose sale is rung at another place's till comes in through that place's sales upload.
    if (o.isCharge && !StockRules.chargesSale(i, o) { isShop(it) }) {
        // Reached only for charge outcomes whose sale StockRules does not ring here. These get the
        // till text instead of the per-outcome text below.
        val place = L(StockRules.placeOf(i))
        // Any charge outcome other than theft and paid-for falls to the company-pays wording.
        val who = when (o) {
            Outcome.THEFT -> "The culprit is known and pays"
            Outcome.PAID_FOR -> "Someone pays"
            else -> "The company pays"
        }
        return "$who at $place's till. No sale is recorded here: the units count as $place's good stock until the sales upload with the payment takes them out."
    }
    // The when has no else, so it covers every Outcome entry. A new entry needs its text added
    // here before this compiles.
    return when (o) {
        Outcome.THEFT -> "The culprit is known. A theft sale is charged to them and the units leave stock."
        Outcome.PAID_FOR -> "Someone pays for the units. A sale is recorded against them and the units leave stock."
        // The meaning of a recording mistake depends on the kind. Only for deliveries does it add
        // the units at the destination.
        Outcome.ERROR -> when (i.kind) {
            IssueKind.DELIVERY -> "A recording mistake. The units are at $dest and are added to its stock."
            IssueKind.SALES -> "The sales file or the stock figure was wrong. Stock doesn't change."
            else -> "A counting mistake. The system figure was right, so stock doesn't change."
        }
        // For a delivery, a replacement adds stock at the destination. For every other kind, stock
        // stays as it is.
        Outcome.PRODUCT_REPLACED -> if (i.kind == IssueKind.DELIVERY) "The sender made up the shortfall. The units are added to $dest."
            else "The missing units were replaced. Stock doesn't change."
        // The delivery wording matches the resolve screen, which asks where the units are held
        // only for Product Found on a delivery.
        Outcome.PRODUCT_FOUND -> if (i.kind == IssueKind.DELIVERY) "The units turned up. Choose where they are now."
            else "The units were in the store after all. Stock doesn't change."
        Outcome.WRITTEN_OFF -> "The company takes the cost. A sale is charged to $COMPANY."
        // The text names the sender from fromId; L receives null when the issue has no sender.
        Outcome.SENDER_SENT_EXTRA -> "The extra units came from ${L(i.fromId)}. They join $here's stock and leave the sender's."
        Outcome.PREORDER -> "The customers paid before the stock was there. What $here has now goes to them; the rest comes off $here's stock as soon as it arrives."
        // Accepting means adding stock for counts and found stock, no change for sales, and
        // keeping surplus units for any other kind.
        Outcome.ACCEPTED -> when (i.kind) {
            IssueKind.COUNT, IssueKind.FOUND -> "The units are real. They're added to $here's stock."
            IssueKind.SALES -> "The sale stands as recorded. Stock doesn't change."
            else -> "Keep the extra units as available stock at $here."
        }
        // Count error removes surplus from held stock on a delivery. For found stock and for every
        // other kind, stock does not change.
        Outcome.COUNT_ERROR -> when (i.kind) {
            IssueKind.DELIVERY -> "The extra units were never there. They're removed from held stock."
            IssueKind.FOUND -> "The units were already in the system. Stock doesn't change."
            else -> "The count was wrong. Stock doesn't change."
        }
        Outcome.RETURN_TO_SENDER -> "The extra units go back. They become available at $here so they can be sent back."
        Outcome.RESTORED -> "Repacked and fit for sale. The units move to available stock."
        Outcome.REPLACED_BY_MANUFACTURER -> "The manufacturer replaced the units. The good units move to available stock."
    }
}

/**
 * Looks in people first, then in staff. An id in neither gives the empty string, which the resolve
 * screen treats as no one chosen and rejects.
 */
private fun S.personName(id: String): String =
    data.people.firstOrNull { it.id == id }?.name ?: data.staff.firstOrNull { it.id == id }?.name ?: ""

/**
 * Options come in a fixed order: people on this trip, then other active people, then active
 * non-admin staff, then a free-text entry with the id "other". The chosen id is written to "who"
 * and the sheet closes.
 */
private fun S.whoSheet(i: Issue, title: String) {
    // Trip members are matched by name against the driver and escorts, with no active filter, so
    // an inactive driver still appears at the top.
    val onTrip = data.people.filter { it.name == i.driver || i.escorts.contains(it.name) }
    st.sheet(SheetSpec.Opts(title, "", onTrip.map { SheetSpec.Opt(it.id, it.name, "${it.type.label} on this trip") } +
        data.people.filter { it.active && it !in onTrip }.map { SheetSpec.Opt(it.id, it.name, it.type.label) } +
        data.staff.filter { it.active && it.role != Role.ADMIN }.map { SheetSpec.Opt(it.id, it.name, it.role.label) } +
        SheetSpec.Opt("other", "Someone else", "Type their name"), ds("who")) { id ->
        st.setD("who" to id); st.sheet(null)
    })
}

// Resolve: how much of the outstanding quantity is settled now, and how.
// flow: res — out · q · loc · cond · who · whoName · amount · note · photo
internal fun S.resolveScreen(): Screen {
    // A missing id argument becomes the empty string and shows the not-found state.
    val iss = data.issueById[top.arg("id").orEmpty()]
        ?: return Screen("Resolve", body = Body.Blocks(listOf(B.Empty("flag", "Issue not found", ""))))
    val p = P(iss.productId)
    // The quantity must fall in 1..out. With 10 outstanding, entering 12 gives the quantity error
    // and builds no plan.
    val out = iss.outstanding
    val decision = ds("out")
    // pick is null both before any choice and while PENDING is selected.
    val pick = Outcome.entries.firstOrNull { it.name == decision }
    val pending = decision == PENDING
    // Holding for a replacement is offered on open quarantine records and open delivery or count shortages.
    val canPending = iss.status == IssueStatus.OPEN &&
        (iss.kind.isQuarantine || (!iss.over && (iss.kind == IssueKind.DELIVERY || iss.kind == IssueKind.COUNT)))
    // An unset quantity reads as zero, which fails the range check until the user enters one.
    val q = dl("q") ?: 0L
    // Only Product Found on a delivery issue asks where the units are now, and only that case
    // passes a location to StockRules.
    val physical = pick == Outcome.PRODUCT_FOUND && iss.kind == IssueKind.DELIVERY
    // A condition is asked for found delivery units and for accepted untracked stock. In every
    // other case dispo is null.
    val asksCondition = physical || (iss.kind == IssueKind.FOUND && pick == Outcome.ACCEPTED)
    // An empty "loc" becomes null, which marks the location radio as an error. startResolve seeds
    // it, so it is normally already set.
    val foundLocation = if (physical) ds("loc").ifEmpty { null } else null
    // An empty or unknown condition name falls back to GOOD, but only when a condition is asked
    // for.
    val dispo = if (asksCondition) (Condition.entries.firstOrNull { it.name == ds("cond") } ?: Condition.GOOD) else null
    // Whether a sale is booked here, and whether that sale needs a named person.
    val ringsSale = pick != null && StockRules.chargesSale(iss, pick) { isShop(it) }
    // charges means a sale is booked here and needs a named person. A written-off sale is booked
    // against COMPANY, so it asks for no one.
    val charges = ringsSale && pick != Outcome.WRITTEN_OFF
    val who = ds("who")
    // "other" uses the typed name, a picked id resolves through personName, and with nothing
    // picked chargeTo is empty.
    val chargeTo = if (who == "other") ds("whoName").trim() else if (who.isNotEmpty()) personName(who) else ""
    // The sale amount is optional and defaults to the price on file.
    val amountRaw = ds("amount")
    // A blank amount means no override. A non-blank amount that parses to null sets amountInvalid,
    // but only when a sale is booked, because otherwise the field is hidden.
    val amountOverride = amountRaw.takeIf { it.isNotBlank() }?.let { Fmt.parseNaira(it) }
    val amountInvalid = ringsSale && amountRaw.isNotBlank() && amountOverride == null
    val unitPrice = p.price
    // The default is price times quantity, for example a price of 2500 and q of 4 give 10000. It
    // is null when the product has no price.
    val defaultAmount = unitPrice?.let { it * q }
    val note = ds("note").trim()

    // StockRules builds the plan; a refusal is shown with the rule's own message.
    val result = if (pick != null && q in 1..out) runCatching {
        val built = StockRules.resolve(iss, pick, q, foundLocation, dispo, data.stock) { isShop(it) }
        StockRules.check(data.stock, data, built.adjustment + built.charge + built.supply)
        built
    } else null
    val plan = result?.getOrNull()
    // The message of the failure is what the user sees as the refusal, both in needErr and in the
    // banner further down.
    val refusal = result?.exceptionOrNull()?.message ?: ""

    // The checks run in order and only the first failure shows. With an outcome picked, q at 0 and
    // no remark, the quantity message appears before the remark one. Pending needs only a remark.
    val needErr = when {
        decision.isEmpty() -> "Choose a resolution."
        pending -> if (note.isEmpty()) "Add a remark." else ""
        q <= 0 || q > out -> "Enter a quantity up to ${n(out)}."
        // The wording depends on the outcome: paid-for asks who paid, and every other charge asks
        // who is responsible.
        charges && chargeTo.isEmpty() -> if (pick == Outcome.PAID_FOR) "Choose who paid." else "Choose who is responsible."
        amountInvalid -> "Enter the amount as a number."
        refusal.isNotEmpty() -> refusal
        note.isEmpty() -> "Add a resolution remark."
        else -> ""
    }
    val ok = needErr.isEmpty()
    // Clamps to zero, so the minus button at zero stays at zero and unparsable input clears the
    // field.
    val setQ: (Long) -> Unit = { st.setD("q" to it.coerceAtLeast(0L)) }

    // The pending path changes only the status and history and queues ISSUE_PENDING. Every other
    // choice goes through applyResolve with the same plan shown in the preview.
    val submit: () -> Unit = {
        if (pending) {
            // resolvedQty and owed are left untouched, so the issue keeps its full outstanding
            // quantity while it waits.
            val updated = iss.copy(status = IssueStatus.PENDING_REPLACEMENT,
                history = iss.history + event("Marked pending replacement · $note"))
            st.enqueue(OpKind.ISSUE_PENDING, apiJson.encodeToJsonElement(IssuePending.serializer(), IssuePending(iss.id, note)),
                Effects(issues = listOf(updated)), "${iss.id} pending replacement", iss.id)
            // Pops the resolve screen before the toast, returning to the page the flow was opened
            // from.
            st.pop()
            st.toast("${iss.id} is pending replacement")
        } else {
            applyResolve(iss, pick!!, q, plan!!, foundLocation, dispo, who, chargeTo, amountOverride, note, ds("photo").ifEmpty { null })
        }
    }
    // A partial quantity reads as "Resolve 3 of 10". A quantity equal to the outstanding amount
    // reads as Mark as Resolved.
    val submitLabel = if (pending) "Mark Pending Replacement"
        else if (q in 1 until out) "Resolve ${n(q)} of ${n(out)}" else "Mark as Resolved"

    // Subtitle combines the product name with the issue's type heading.
    return Screen("Resolve ${iss.id}", p.name + " · " + issueTypeLabel(iss), body = Body.Blocks(buildList<B> {
        // Shown only on a partly resolved issue, to make clear that this resolve covers the
        // remainder.
        if (iss.resolvedQty > 0 && out > 0) add(B.Banner(Tone.info, "info", "${n(iss.resolvedQty)} already resolved",
            "This resolves the remaining ${qtyText(iss.productId, out)}, or part of it."))
        // Outcomes come from StockRules.allowedOutcomes for this issue, and the pending option is
        // added last when canPending allows it.
        add(B.Radio("Resolution", buildList {
            StockRules.allowedOutcomes(iss).forEach { o ->
                add(B.RadioOpt(o.label, outcomeSub(iss, o), decision == o.name) { st.setD("out" to o.name) })
            }
            // Selecting this stores PENDING, which hides every block that needs a concrete
            // outcome.
            if (canPending) add(B.RadioOpt("Pending replacement",
                "Keep the issue open while the replacement is on its way.", pending) {
                st.setD("out" to PENDING) })
        }, showErr && decision.isEmpty()))

        // Everything below needs a concrete outcome, so it is hidden before a choice and while
        // pending is selected.
        if (pick != null) {
            // The inline error flags only an over-large quantity. Zero is caught by needErr in the
            // foot instead.
            add(B.Qty("Quantity to resolve",
                if (q > 0) q.toString() else "", p.unit.plural,
                hint = "${n(out)} outstanding. Resolve part now and the rest stays open.",
                err = if (q > out) "Only ${n(out)} outstanding." else "",
                onMinus = { setQ(q - 1) },
                onPlus = { setQ(q + 1) },
                onInput = { t -> setQ(t.toLongOrNull() ?: 0L) }))

            // Where the found units are actually held.
            if (physical) {
                // Warehouses are listed before shops. The place where the shortage was recorded is
                // the one matching toId, and it gets the only subtitle.
                val spots = (data.warehouses() + data.shops()).map { lid ->
                    B.RadioOpt(L(lid), if (lid == iss.toId) "Where the shortage was recorded" else "", ds("loc") == lid) {
                        st.setD("loc" to lid)
                    }
                }
                // The location error shows only after a submit attempt and only while no place is
                // chosen.
                add(B.Radio("Where is it physically held now?", spots, showErr && foundLocation == null))
            }

            // The segment offers only GOOD and DAMAGED, and the choice feeds dispo for the plan.
            if (asksCondition) {
                add(B.Seg(listOf(Condition.GOOD, Condition.DAMAGED).map { c ->
                    B.SegItem(c.label, dispo == c) { st.setD("cond" to c.name) }
                }, "Condition found"))
                // Damaged found units become damage stock, and applyResolve opens a new damage
                // issue for them when the plan reports newDamage.
                if (dispo == Condition.DAMAGED) add(B.Note("Damaged units are added as damaged stock and go to the damage queue."))
            }

            // The person picker appears only when a named person is needed. Choosing "Someone
            // else" adds a free-text name field.
            if (charges) {
                val whoLabel = if (pick == Outcome.PAID_FOR) "Paid by" else "Charged to"
                add(B.Select(whoLabel,
                    if (who == "other") "Someone else" else chargeTo, "Choose a person",
                    error = showErr && chargeTo.isEmpty(),
                    onTap = { whoSheet(iss, whoLabel) }))
                // The name error checks the raw field for blanks, matching chargeTo, which is the
                // trimmed name.
                if (who == "other") add(B.Input("Name", ds("whoName"), "Full name",
                    { t -> st.setD("whoName" to t) }, error = showErr && ds("whoName").isBlank()))
            }
            // A write-off rings a sale without a person, so it gets this banner instead of the
            // picker.
            if (ringsSale && pick == Outcome.WRITTEN_OFF) add(B.Banner(Tone.neutral, "info",
                "Charged to the company", "A written-off sale is recorded against $COMPANY. No loss record is kept."))

            // Paid at another place's till: no sale is booked here.
            if (pick.isCharge && !ringsSale) add(B.Banner(Tone.neutral, "info",
                "Paid at ${L(StockRules.placeOf(iss))}'s till", "No sale is recorded here. The sales upload with the payment takes the units out of stock."))

            // The amount field is shown for every rung sale, write-offs included. Its hint shows
            // the default price times quantity, or says that no price is set.
            if (ringsSale) add(B.Input("Amount (₦)", amountRaw,
                if (defaultAmount != null) "Default ${Fmt.naira(defaultAmount)}" else "No price set",
                { t -> st.setD("amount" to t) }, KeyboardType.Number, amountInvalid, "Optional"))

            // Preview of the same plan that is applied on submit.
            if (plan != null) {
                // The preview nets the same three movement lists that applyResolve queues and
                // shows on the done screen.
                val eff = movementEffects(plan.adjustment + plan.charge + plan.supply)
                if (eff.isNotEmpty()) add(B.Effects("What happens to stock", eff))
                else if (plan.owed == 0L) add(B.Note("Stock doesn't change. The decision is recorded on the issue."))
                // Owed units are not in the movements, so they get their own note. When nothing
                // moves and nothing is owed, the screen says stock does not change.
                if (plan.owed > 0) add(B.Note("${qtyText(iss.productId, plan.owed)} come off ${L(iss.locationId)}'s stock when it arrives. Until then the issue shows as awaiting stock."))
                // The summary shows the override when one was given, otherwise the default. It is
                // shown only when the plan contains charge movements.
                if (plan.charge.isNotEmpty()) {
                    val amount = amountOverride ?: defaultAmount
                    add(B.Kv(listOf(
                        B.KvRow("Sale category", pick.getSaleCategory()?.label ?: ""),
                        B.KvRow("Charged to", if (pick == Outcome.WRITTEN_OFF) COMPANY else chargeTo),
                        B.KvRow("Amount", amount?.let { Fmt.naira(it) } ?: "No amount"))))
                }
            } else if (refusal.isNotEmpty() && q in 1..out) {
                // Shown only when a plan was attempted. Out-of-range quantities get the quantity
                // error instead of a rule refusal.
                add(B.Banner(Tone.err, "alert", "Can't resolve this way", refusal))
            }
        }

        // The placeholder changes with the outcome: theft gets a deduction example when the sale
        // is rung here, and a paid-at-the-till example otherwise.
        add(B.TextArea(if (pending) "Remark" else "Resolution remark", "Required", ds("note"),
            when { pick != Outcome.THEFT -> "Explain what happened…"
                   ringsSale -> "e.g. Driver admitted taking 20 cartons. Deducted from salary."
                   else -> "e.g. Driver admitted taking 20 cartons and paid at the till." },
            { t -> st.setD("note" to t) }, showErr && note.isEmpty()))
        // Pending carries no photo, so the block is offered only for real resolutions.
        if (!pending) add(photoBlock("Photo (optional)", "photo", "Evidence for the resolution", true))
    }), foot = Foot(FootBtn(submitLabel, ifOk(ok, submit), !ok),
        err = if (showErr || decision.isNotEmpty()) needErr else ""))
}

/** Books the resolution: adjustment, charge and pre-order records, any new damage issue, and the updated issue. */
private fun S.applyResolve(
    i: Issue, outcome: Outcome, q: Long, plan: ResolutionPlan,
    loc: String?, cond: Condition?, who: String, whoName: String,
    amountGiven: Long?, note: String, photo: String?,
) {
    // One ISO timestamp is shared by every doc, event and issue field written in this call.
    val at = Instant.now().toString()
    // With no signed-in user the actor name is empty.
    val by = me?.name ?: ""
    val docs = mutableListOf<Doc>()
    val raised = mutableListOf<Issue>()
    // The summary grows as each record is added, for example "3 theft · charged to …", and ends up
    // in the issue's history.
    var summary = "${n(q)} ${outcome.label.lowercase()}"

    // The adjustment doc holds the plan's adjustment movements on both sides, but its lines list
    // only the gains.
    if (plan.adjustment.isNotEmpty()) {
        // The doc is placed at the last place that gains units, or at the issue's location when
        // every movement is a loss.
        val adjustAt = plan.adjustment.lastOrNull { it.delta > 0 }?.locationId ?: i.locationId
        // Found units get their own id prefix, and every other adjustment uses the ADJUSTMENT
        // prefix.
        docs += Doc(st.tempId(if (outcome == Outcome.PRODUCT_FOUND) "FD" else DocType.ADJUSTMENT.prefix),
            DocType.ADJUSTMENT, DocStatus.COMPLETED, "ADJ", adjustAt, at, by, me?.id,
            lines = plan.adjustment.filter { it.delta > 0 }.map { DocLine(it.productId, it.delta, it.condition) },
            movements = plan.adjustment, issueId = i.id, reason = "${i.id} · ${outcome.label}",
            history = listOf(event("${outcome.label} · $by")),
            remarks = note, evidence = listOfNotNull(photo?.let { Evidence("photo", it) }))
        plan.adjustment.lastOrNull { it.delta > 0 }?.let { summary += " · added to ${L(it.locationId)}" }
    }

    // Write-offs are charged to the company, and every other charge goes to the chosen or typed
    // name.
    val chargedTo = if (outcome == Outcome.WRITTEN_OFF) COMPANY else whoName
    // Without an override the amount is price times q. With no price it stays null and reads "No
    // amount".
    val amount = amountGiven ?: P(i.productId).price?.let { it * q }
    val noCharge = plan.charge.isEmpty()
    // The charge doc runs from plan.chargeFrom, or from the issue's location, to "CU". A person id
    // is stored only for a picked person, never for "other" or a write-off.
    if (!noCharge) {
        docs += Doc(st.tempId(DocType.CHARGE.prefix), DocType.CHARGE, DocStatus.COMPLETED,
            plan.chargeFrom ?: i.locationId, "CU", at, by, me?.id,
            lines = listOf(DocLine(i.productId, q, i.condition, amount = amount)),
            movements = plan.charge, issueId = i.id, reason = "${i.id} · ${outcome.label}",
            saleCategory = outcome.getSaleCategory(), amount = amount, chargedTo = chargedTo,
            chargedToPersonId = if (who.isNotEmpty() && who != "other" && outcome != Outcome.WRITTEN_OFF) who else null,
            chargedToCompany = outcome == Outcome.WRITTEN_OFF, remarks = note,
            history = listOf(event("Charged to $chargedTo · ${amount?.let { Fmt.naira(it) } ?: "No amount"}")))
        summary += " · charged to $chargedTo"
    } else if (outcome.isCharge) {
        // A charge outcome with no charge movements is settled through another till's sales
        // upload, so only the summary notes it.
        summary += " · paid through POS sales"
    }

    if (plan.supply.isNotEmpty()) {
        // Negating the sum turns outgoing deltas into a positive count: deltas of -4 and -2 give 6
        // supplied.
        val supplied = -plan.supply.sumOf { it.delta }
        docs += Doc(st.tempId(DocType.PREORDER.prefix), DocType.PREORDER, DocStatus.COMPLETED,
            i.locationId, "CU", at, by, me?.id,
            lines = listOf(DocLine(i.productId, supplied)),
            movements = plan.supply, issueId = i.id, reason = "${i.id} · Pre-order",
            history = listOf(event("${n(supplied)} handed to customers who paid in advance · ${i.id}")))
        summary += " · ${n(supplied)} supplied from ${L(i.locationId)}'s stock"
    }
    // Owed units appear in the summary only. They move no stock here.
    if (plan.owed > 0) summary += " · ${n(plan.owed)} awaiting stock"

    // Units found damaged open their own damage issue.
    val damageAt = plan.damageLocation
    // A new damage issue is raised only when the plan reports damaged units and a place for them.
    // Otherwise those units open no issue.
    if (plan.newDamage > 0 && damageAt != null) {
        raised += Issue(st.tempId("DM"), IssueKind.DAMAGE, IssueStatus.OPEN, damageAt,
            productId = i.productId, qty = plan.newDamage, condition = Condition.DAMAGED,
            raisedAt = at, raisedBy = by, remark = note, reason = "Found against ${i.id}",
            history = listOf(event("${plan.newDamage} damaged recorded · Found against ${i.id}")))
    }

    // resolvedQty accumulates across partial resolves. For qty 10 with 4 resolved earlier,
    // resolving 6 gives 10 and makes the issue full.
    val resolvedQty = i.resolvedQty + q
    val owed = i.owed + plan.owed
    val full = resolvedQty >= i.qty
    // A partial resolve stays OPEN. A full one becomes AWAITING_STOCK while any owed units remain,
    // including units owed from earlier rounds, and RESOLVED otherwise.
    val status = if (!full) IssueStatus.OPEN else if (owed > 0) IssueStatus.AWAITING_STOCK else IssueStatus.RESOLVED
    // Outcome, remark and resolver are recorded only on the resolve that completes the issue, and
    // resolvedAt only when it is RESOLVED. Every round appends its doc ids.
    val updated = i.copy(status = status, resolvedQty = resolvedQty, owed = owed,
        outcome = if (full) outcome else i.outcome,
        resolutionNote = if (full) note else i.resolutionNote,
        resolvedAt = if (status == IssueStatus.RESOLVED) at else null,
        resolvedBy = if (full) by else null,
        history = i.history + event("$summary · $by"),
        resolutionDocIds = i.resolutionDocIds + docs.map { it.id })

    // The same request id goes to the queued op and to the done screen.
    val requestId = UUID.randomUUID().toString()
    // The wire payload carries a person id only for a picked person, a typed name only for
    // "other", and an amount only when a charge doc exists. A write-off sends neither a person nor
    // a name.
    val wire = IssueResolve(i.id, outcome, q,
        if (!noCharge && outcome != Outcome.WRITTEN_OFF && who != "other") who.ifEmpty { null } else null,
        if (!noCharge && outcome != Outcome.WRITTEN_OFF && who == "other") whoName else null,
        if (!noCharge) amountGiven else null, loc, cond, note, photo)
    // The local effects apply the plan's movements, the new docs, the updated issue and any raised
    // damage issue together with the queued op.
    st.enqueue(OpKind.ISSUE_RESOLVE, apiJson.encodeToJsonElement(IssueResolve.serializer(), wire),
        Effects(plan.adjustment + plan.charge + plan.supply, docs, issues = listOf(updated) + raised),
        "Resolve ${i.id}", i.id, requestId)

    // Remaining units for the done text, for example qty 10 with 7 resolved leaves 3.
    val left = i.qty - resolvedQty
    // Added only when a charge doc was made, naming the sale category and who was charged.
    val chargeLine = if (!noCharge) " A ${outcome.getSaleCategory()?.label?.lowercase()} sale is charged to $chargedTo." else ""
    // Awaiting stock takes precedence over full in the title, because a full resolve with owed
    // units is still awaiting stock.
    st.done(Done("check", Tone.ok,
        if (status == IssueStatus.AWAITING_STOCK) "Pre-order recorded" else if (full) "Issue resolved" else "Partly resolved",
        "${qtyText(i.productId, q)} marked as ${outcome.label.lowercase()}." + chargeLine +
            (if (outcome.isCharge && noCharge) " The sales upload with the payment takes the units out of ${L(StockRules.placeOf(i))}'s stock." else "") +
            (if (raised.isNotEmpty()) " The damaged units went to the damage queue." else "") +
            (if (plan.owed > 0) " ${qtyText(i.productId, plan.owed)} come off ${L(i.locationId)}'s stock when it arrives." else "") +
            (if (full) " The full record stays in the audit trail." else " ${n(left)} still outstanding."),
        i.id, requestId,
        listOfNotNull(
            B.KvRow("Product", P(i.productId).name),
            B.KvRow("Resolution", outcome.label),
            if (plan.charge.isNotEmpty()) B.KvRow("Amount", amount?.let { Fmt.naira(it) } ?: "No amount") else null,
        ),
        movementEffects(plan.adjustment + plan.charge + plan.supply), "iss"))
}

/** Asks for the reason before reopening a resolved issue. */
private fun S.reopenSheet(i: Issue) = st.sheet(SheetSpec.Text(
    "Reopen ${i.id}", "Stock changes from the resolution are reversed and any charge sale is voided.",
    "Reason", "", "Why is it reopened?", KeyboardType.Text, "Reopen Issue",
    validate = { if (it.isBlank()) "Say why the issue is reopened." else null },
    onSave = { reopen(i, it.trim()) }))

/** Reverses the stock moved by the live resolution records, voids their charge sales and opens the issue again. */
private fun S.reopen(i: Issue, remarks: String) {
    // Resolution docs that are not loaded are skipped, so their movements are not reversed here.
    val resolveDocs = i.resolutionDocIds.mapNotNull { data.docById[it] }
    // Docs that are already voided are left out, so their movements are not reversed twice.
    val live = resolveDocs.filter { it.status != DocStatus.VOIDED }
    val reversal = StockRules.reverse(live.flatMap { it.movements })
    // Refuse the reopen if the reversal no longer fits current stock.
    val capacity = runCatching { StockRules.check(data.stock, data, reversal) }
    capacity.exceptionOrNull()?.let { e ->
        st.sheet(null); st.errorDialog("Can't reopen ${i.id}", (e.message ?: "") + " Stock has moved on since the resolution."); return
    }
    // One timestamp for the reversal doc, the voided charges and the reopen event.
    val at = Instant.now().toString()
    // The reversal doc exists only when there are movements to reverse. Like a resolve adjustment,
    // it is placed at the last place that gains units.
    val adj = reversal.takeIf { it.isNotEmpty() }?.let { movements ->
        val adjustAt = movements.lastOrNull { m -> m.delta > 0 }?.locationId ?: i.locationId
        Doc(st.tempId(DocType.ADJUSTMENT.prefix), DocType.ADJUSTMENT, DocStatus.COMPLETED,
            "ADJ", adjustAt, at, me?.name ?: "", me?.id,
            lines = movements.filter { m -> m.delta > 0 }.map { m -> DocLine(m.productId, m.delta, m.condition) },
            movements = movements, issueId = i.id, reason = "${i.id} reopened", remarks = remarks,
            history = listOf(event("Reversal of " + live.joinToString { d -> d.id })))
    }
    // Each live charge doc is voided locally with its own history event, and travels in the
    // effects with the reversal doc.
    val charge = live.filter { it.type == DocType.CHARGE }.map { c ->
        c.copy(status = DocStatus.VOIDED, history = c.history + event("Voided: ${i.id} reopened"))
    }
    // Every earlier round is undone together: resolved and owed quantities go back to zero and the
    // doc links are cleared, so the issue is fully open again.
    val reopenedIssue = i.copy(status = IssueStatus.OPEN, resolvedQty = 0, owed = 0, outcome = null, resolutionNote = null,
        resolvedAt = null, resolvedBy = null, resolutionDocIds = emptyList(),
        history = i.history + event("Reopened by ${me?.name} · $remarks"))
    // Queues the reopen with its local effects first, then closes the sheet and confirms with a
    // toast.
    st.enqueue(OpKind.ISSUE_REOPEN, apiJson.encodeToJsonElement(IssueReopen.serializer(), IssueReopen(i.id, remarks)),
        Effects(reversal, listOfNotNull(adj) + charge, issues = listOf(reopenedIssue)),
        "Reopen ${i.id}", i.id); st.sheet(null); st.toast("${i.id} reopened")
}

// Report damaged, expired or untracked stock.

/** Opens the report flow, optionally with the kind and product already chosen. */
internal fun S.startReport(kind: IssueKind? = null, pid: String? = null) {
    // Resets every draft key of the "rpt" flow, with the quantity at zero. A preset kind or
    // product is stored by name or id, and empty otherwise.
    st.go(ui.stack + Route("rpt"), d = mapOf("flow" to "rpt",
        "kind" to (kind?.name ?: ""), "pid" to (pid ?: ""), "q" to 0L, "note" to "", "photo" to "", "showErr" to false))
}

/**
 * Reports are always raised at myLoc(), which is shown as the screen's subtitle.
 */
internal fun S.reportScreen(): Screen {
    val loc = myLoc()
    // An empty or unknown stored name gives a null kind, which the first check rejects.
    val kind = IssueKind.entries.firstOrNull { it.name == ds("kind") }
    val pid = ds("pid")
    val q = dl("q") ?: 0L
    // Damaged and expired units leave available stock at once; untracked stock is only reported.
    val adjusting = kind != null && kind.isQuarantine
    // Expired stock goes to EXPIRED, and every other kind maps to DAMAGED. For untracked stock the
    // value is not used, because nothing is moved.
    val to = if (kind == IssueKind.EXPIRED) Condition.EXPIRED else Condition.DAMAGED
    // Available quantity of the chosen product here, or zero with no product chosen.
    val held = if (pid.isNotEmpty()) data.qty(loc, pid) else 0L
    val note = ds("note").trim()   // required

    // The checks run in order and only the first failure shows. The availability limit applies
    // only to damaged and expired reports.
    val err = when {
        kind == null -> "Choose what you found."
        pid.isEmpty() -> "Choose the product."
        q <= 0 -> "Enter a quantity."
        adjusting && q > held -> "Only ${n(held)} available at ${L(loc)}."
        note.isEmpty() -> "Describe what you found."
        else -> ""
    }
    // Each render recomputes ok, which enables the send button through ifOk.
    val ok = err.isEmpty()
    val setQ: (Long) -> Unit = { st.setD("q" to it.coerceAtLeast(0L)) }

    // For damaged and expired reports, two movements take q out of good stock and add q in the new
    // condition, recorded on an adjustment doc linked to the issue. Untracked reports move nothing
    // and set over on the issue. The report is queued as ISSUE_REPORT, then the done screen shows.
    val send: () -> Unit = {
        val k = kind!!
        val at = Instant.now().toString()
        val photo = ds("photo").ifEmpty { null }
        val movements = if (adjusting) listOf(
            Movement(loc, pid, Condition.GOOD, -q),
            Movement(loc, pid, to, q),
        ) else emptyList()
        val iss = Issue(st.tempId(k.prefix), k, IssueStatus.OPEN, loc,
            productId = pid, qty = q, over = k == IssueKind.FOUND,
            condition = if (adjusting) to else Condition.GOOD,
            raisedAt = at, raisedBy = me?.name ?: "", remark = note, reason = "Found in store",
            evidence = listOfNotNull(photo?.let { Evidence("photo", it) }),
            history = listOf(event(if (adjusting) "$q ${to.label.lowercase()} recorded · Found in store" else "$q untracked units reported at ${L(loc)}")))
        val doc = if (adjusting) Doc(st.tempId(DocType.ADJUSTMENT.prefix), DocType.ADJUSTMENT, DocStatus.COMPLETED,
            loc, loc, at, me?.name ?: "", me?.id,
            lines = listOf(DocLine(pid, q, to)),
            movements = movements, issueId = iss.id, reason = "${to.label} stock reported", remarks = note,
            history = listOf(event("Reported by ${me?.name}"))) else null
        val requestId = UUID.randomUUID().toString()
        st.enqueue(OpKind.ISSUE_REPORT, apiJson.encodeToJsonElement(IssueReport.serializer(), IssueReport(k, loc, pid, q, note, photo)),
            Effects(movements, listOfNotNull(doc), issues = listOf(iss)),
            "Report ${k.label.lowercase()} · ${P(pid).name}", iss.id, requestId)
        st.done(Done("flag", Tone.warn, if (adjusting) "${to.label} stock recorded" else "Untracked stock reported",
            if (adjusting) "${qtyText(pid, q)} moved out of available stock at ${L(loc)}. Admin decides what happens next."
            else "Admin decides whether to add the ${qtyText(pid, q)} to ${L(loc)}'s stock.",
            iss.id, requestId,
            listOf(B.KvRow("Product", P(pid).name), B.KvRow("Location", L(loc))), movementEffects(movements), "iss"))
    }

    // The form has kind, product, quantity, an optional banner, remarks and photo, in that order.
    return Screen("Report Stock Problem", L(loc), body = Body.Blocks(buildList<B> {
        // Each option stores its kind's name. Its subtitle says whether the units leave available
        // stock.
        add(B.Radio("What did you find?", listOf(
            B.RadioOpt("Damaged stock", "Broken, crushed or spoiled. It moves out of available stock.", kind == IssueKind.DAMAGE) {
                st.setD("kind" to IssueKind.DAMAGE.name) },
            B.RadioOpt("Expired stock", "Past its expiry date. It moves out of available stock.", kind == IssueKind.EXPIRED) {
                st.setD("kind" to IssueKind.EXPIRED.name) },
            B.RadioOpt("Untracked stock", "Stock the system doesn't know about. Admin decides whether to add it.", kind == IssueKind.FOUND) {
                st.setD("kind" to IssueKind.FOUND.name) },
        ), showErr && kind == null))
        // The product sheet shows availability only for kinds that move stock.
        add(B.Select("Product", if (pid.isEmpty()) "" else P(pid).name, "Choose a product",
            showErr && pid.isEmpty(), onTap = {
                st.sheet(SheetSpec.Prod("pid", loc, Condition.GOOD, showAvail = adjusting) { picked ->
                    st.setD("pid" to picked)
                })
            }))
        // The hint and inline error appear only for damaged and expired reports with a product
        // chosen, for example "Only 4 available." when 6 are entered.
        add(B.Qty("Quantity", if (q > 0) q.toString() else "", if (pid.isEmpty()) "units" else P(pid).unit.plural,
            hint = if (adjusting && pid.isNotEmpty()) "Available: ${n(held)}" else "",
            err = if (adjusting && pid.isNotEmpty() && q > held) "Only ${n(held)} available." else "",
            onMinus = { setQ(q - 1) },
            onPlus = { setQ(q + 1) },
            onInput = { t -> setQ(t.toLongOrNull() ?: 0L) }))

        // Warns that sending moves the units at once, before Admin reviews them.
        if (adjusting) add(B.Banner(Tone.warn, "alert", "Leaves available stock now",
            "The units move to ${to.label.lowercase()} stock at ${L(loc)} and go to Admin's queue."))

        // Remarks are required for every kind and are trimmed before the check.
        add(B.TextArea("Remarks", "Required", ds("note"),
            "e.g. 6 cartons crushed at the bottom of the stack.",
            { t -> st.setD("note" to t) }, showErr && note.isEmpty()))

        // The photo is optional and is sent with the report only when one was taken.
        add(photoBlock("Photo (optional)", "photo", "Photograph the stock", true))
    }), foot = Foot(FootBtn("Send Report", ifOk(ok, send), !ok),
        err = if (showErr || kind != null) err else ""))
}
