/*
 * Builds the Home dashboard as a Screen value from the shared state S. This covers the sync pill,
 * the period filter with its chips and date sheets, and a role-specific hero figure, stat tiles,
 * actions and attention cards. homeScreen reads the view keys "hf" (period) and "aLoc" (admin
 * scope), works out the target locations and which stock book to read, then fills a base
 * HomeModel. It copies that model once in one of five branches: cashier, admin over all locations,
 * admin on one location, shop staff, or warehouse staff. The date and location sheets open through
 * st.sheet with callbacks that close the sheet and write the choice into view keys with st.setV,
 * so the next homeScreen call reflects it.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.Action
import com.elvazo.stock.app.ui.Attention
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Chip
import com.elvazo.stock.app.ui.HomeModel
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Stat
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.app.ui.WhRow
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.rules.StockBook
import java.time.Instant
import java.time.LocalDate

/** Sum of quantities across an entire document's lines. */
private fun sumDocQty(v: S, d: Doc): Long = d.lines.sumOf { it.qty }

/**
 * The sync pill shown on Home, with its icon. Failed ops come first, then
 * offline, then anything still syncing.
 */
fun S.syncPill(): Pair<Pill, String> {
    // Counted fresh on each call from the op queues. For example, 2 failed ops while offline with
    // 3 waiting yields the error pill "2 need attention" with the "alert" icon, and the offline
    // state is not shown at all.
    val pending = data.waitingOps().size
    val failed = data.failedOps().size
    return when {
        failed > 0 -> Pill("$failed need attention", Tone.err) to "alert"
        !sync.online ->
            Pill(if (pending > 0) "Offline · $pending saved" else "Offline", Tone.neutral) to "cloudOff"
        // Waiting ops alone are enough to show Syncing even when the syncing flag is false, so
        // queued work is never reported as Synced.
        sync.syncing || pending > 0 -> Pill("Syncing…", Tone.info) to "sync"
        else -> Pill("Synced", Tone.neutral) to "check"
    }
}

/** Home's own period, read from its view keys. Null means the live view. */
fun S.homePeriod(): Pair<LocalDate, LocalDate>? {
    val today = today()
    // "hf" defaults to "cur", which falls through to the else branch and gives null. Every
    // period-based figure in homeScreen keys off that null.
    return when (vs("hf", "cur")) {
        "yday" -> {
            // Yesterday is a one-day period with both ends on the same date. Dates.startOf and
            // Dates.endOf later widen it to that whole day.
            val d = today.minusDays(1)
            d to d
        }
        "cus" -> {
            // Each end falls back on its own when its stored string is missing or unparseable. A
            // bad "hfFrom" becomes seven days before today, while a readable "hfTo" is still used.
            val from = runCatching { LocalDate.parse(vs("hfFrom")) }.getOrDefault(today.minusDays(7))
            val to = runCatching { LocalDate.parse(vs("hfTo")) }.getOrDefault(today)
            from to to
        }
        "lw" -> {
            // Steps back one week from the current week's first day and spans seven days
            // inclusive. If the current week starts on the 10th, last week runs from the 3rd
            // through the 9th.
            val ws = Dates.weekStart(today).minusDays(7)
            ws to ws.plusDays(6)
        }
        else -> null
    }
}

/**
 * The shared date-range sheet. `single` narrows it to one day.
 */
fun S.rangeSheet(
    title: String,
    sub: String,
    from: LocalDate,
    to: LocalDate,
    single: Boolean = false,
    applyLabel: String = "Apply Dates",
    onApply: (LocalDate, LocalDate) -> Unit,
) {
    // Presets are recomputed from today each time the sheet opens. They are kept as ISO date
    // strings because the sheet spec and the apply callback exchange strings, not LocalDate.
    val today = today()
    val ws = Dates.weekStart(today)
    // In single mode every preset has equal from and to. "End of last week" is the day before ws.
    // In range mode, "Last 7 days" uses minusDays(6) because today counts as one of the seven, and
    // "Last 30 days" uses 29 for the same reason.
    val presets = if (single) listOf(
        Triple("Yesterday", today.minusDays(1).toString(), today.minusDays(1).toString()),
        Triple("End of last week", ws.minusDays(1).toString(), ws.minusDays(1).toString()),
        Triple("Start of month", today.withDayOfMonth(1).toString(), today.withDayOfMonth(1).toString()),
    ) else listOf(
        Triple("This week", ws.toString(), today.toString()),
        Triple("Last 7 days", today.minusDays(6).toString(), today.toString()),
        Triple("Last 30 days", today.minusDays(29).toString(), today.toString()),
        Triple("This month", today.withDayOfMonth(1).toString(), today.toString()),
    )
    // `single` must apply ONE date, whatever `to` the caller passed.
    val apply: (String, String) -> Unit = { f, t ->
        val fd = LocalDate.parse(f)
        val td = if (single) fd else LocalDate.parse(t)
        onApply(fd, td)
        st.sheet(null)
    }
    // The current range goes to the sheet as ISO strings, which apply parses back. onApply runs
    // before st.sheet(null), so the caller's state write lands before the sheet closes.
    st.sheet(SheetSpec.Range(title, sub, from.toString(), to.toString(), single, presets, applyLabel, apply))
}

/**
 * The location picker sheet; "ALL" stands for every warehouse and shop.
 */
fun S.locationSheet(title: String, ids: List<String>, current: String,
                    sub: String = "", onPick: (String) -> Unit) {
    // For a real location the subtitle is its total from data.sumLoc, the live figure rather than
    // the period book used on Home. For example, 1,200 units shows as n(1200) followed by "units
    // available".
    val options = ids.map {
        SheetSpec.Opt(
            it, L(it),
            if (it == "ALL") "Every warehouse and shop" else "${n(data.sumLoc(it))} units available",
        )
    }
    // The sheet is closed before onPick runs, so a sheet that onPick opens itself is not dismissed
    // by this callback.
    st.sheet(SheetSpec.Opts(title, sub, options, current) { id ->
        st.sheet(null)
        onPick(id)
    })
}

/**
 * Everything is read from view keys and data on each call. Writing a key through st.setV is how
 * the chips, sheets and toggles change what Home shows next.
 */
fun S.homeScreen(): Screen {
    val hf = vs("hf", "cur")
    val period = homePeriod()
    // In the live view both bounds are null. That makes inPeriod false for everything and makes
    // the stock book below fall back to data.stock.
    val pStart: Instant? = period?.let { Dates.startOf(it.first) }
    val pEnd: Instant? = period?.let { Dates.endOf(it.second) }

    val now = Instant.now()
    // The hour is taken in Dates.zone, not the device default. Before 12 gives morning, 12 to 16
    // gives afternoon, and 17 onward gives evening, so hour 16 greets "Good afternoon".
    val hour = java.time.LocalTime.now(Dates.zone).hour
    // Only the first space-separated word of the name is used. With no user or name, the greeting
    // ends with an empty name after the comma.
    val first = me?.name?.substringBefore(' ') ?: ""
    val greet = when { hour < 12 -> "Good morning"; hour < 17 -> "Good afternoon"; else -> "Good evening" }
    val greeting = "$greet, $first"

    val docs = data.docs
    val issues = data.issues
    // Awaiting-stock issues are kept out of the open list and held separately. Only the admin
    // global view uses them, for its pre-order card.
    val openIssues = issues.filter { it.status != IssueStatus.RESOLVED && it.status != IssueStatus.AWAITING_STOCK }
    val awaiting = issues.filter { it.status == IssueStatus.AWAITING_STOCK }
    val (pill, syncIcon) = syncPill()

    // ADMIN SCOPE. Non-admins are always locked to their own location.
    val aLoc = vs("aLoc", "ALL")
    // Every scoped total below is summed across targets. For an admin on "ALL" that means all
    // warehouses followed by all shops, each location counted once.
    val targets: List<String> = when {
        isAdmin() && aLoc == "ALL" -> data.warehouses() + data.shops()
        isAdmin() -> listOf(aLoc)
        else -> listOf(myLoc())
    }

    // The window is half-open: a timestamp equal to pStart counts, while one equal to pEnd does
    // not. With no period it always returns false, so period-only filters match nothing in the
    // live view.
    fun inPeriod(ts: String?): Boolean {
        if (ts == null || pStart == null || pEnd == null) return false
        val t = Dates.parse(ts)
        return !t.isBefore(pStart) && t.isBefore(pEnd)
    }
    // A document matches if either end is a target. A transfer between two targeted locations
    // still appears once, since docs are filtered rather than expanded.
    fun involves(d: Doc) = d.from in targets || d.to in targets

    // With a period set, stock is rebuilt as at pEnd, so the hero and the damaged figures show
    // closing stock. Otherwise the current book is used.
    val book: StockBook = if (pEnd != null) data.stockAt(pEnd) else data.stock
    val totalGood = targets.sumOf { book.sumLocation(it, Condition.GOOD) }
    // Bad stock is damaged plus expired, per location and then across targets. For example, 4
    // damaged and 3 expired gives 7.
    val totalBad = targets.sumOf { book.sumLocation(it, Condition.DAMAGED) + book.sumLocation(it, Condition.EXPIRED) }

    // Transit documents are taken regardless of the period, because in-transit state is current.
    val transIn = docs.filter { it.status == DocStatus.TRANSIT && it.to in targets }
    val transOut = docs.filter { it.status == DocStatus.TRANSIT && it.from in targets }
    // An issue is in scope if its own location, its source or its destination is a target.
    val scopedIssues = openIssues.filter { it.locationId in targets || it.fromId in targets || it.toId in targets }

    var stats: List<Stat> = emptyList()
    // Period stats are only built here. In the live view each role branch fills stats itself, and
    // with a period set the branches pass these through unchanged.
    if (period != null) {
        // === PASSED DAY(S), from documents ===
        // Period figures come from the documents dated within the period.
        val allSent = docs.filter {
            // Sent-out documents are transfers, warehouse transfers and customer documents leaving
            // a target, dated by creation.
            it.from in targets && it.type in setOf(DocType.TRANSFER, DocType.WTRANSFER, DocType.CUSTOMER) &&
                inPeriod(it.createdAt)
        }
        // Deliveries count by when they were received. Receipts and customer returns count by
        // creation, since they are booked in at the target directly.
        val allReceived = docs.filter { d ->
            d.to in targets &&
                ((d.type.isDelivery && inPeriod(d.receivedAt)) ||
                    (d.type in setOf(DocType.RECEIPT, DocType.CUSTRET) && inPeriod(d.createdAt)))
        }
        // The received quantity wins when recorded. A line of 10 with 8 received adds 8, and a
        // line with no received value adds the full 10.
        val pGot = allReceived.sumOf { d -> d.lines.sumOf { l -> l.received ?: l.qty } }
        // Voided sales are excluded, and sales are dated by creation.
        val pSold = docs.filter {
            it.from in targets && it.type.isSale &&
                it.status != DocStatus.VOIDED && inPeriod(it.createdAt)
        }.sumOf { sumDocQty(this, it) }
        // This counts every issue raised at a target in the period, including ones since resolved,
        // because it reads all issues rather than openIssues. Unlike scopedIssues, it matches on
        // locationId only.
        val pIss = issues.count { it.locationId in targets && inPeriod(it.raisedAt) }
        // Shop and warehouse layouts send every tile to the activity list. Only the last layout,
        // used for admin and cashier, routes damaged stock to the condition view and issues to the
        // issues tab. The damaged figure is totalBad, a closing count from the period book rather
        // than a movement in the period.
        stats = if (isShop()) listOf(
            Stat("Received", n(pGot)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Sold", n(pSold)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Issues raised", "$pIss") { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
        ) else if (isWh()) listOf(
            Stat("Sent out · ${allSent.size} ${if (allSent.size == 1) "trip" else "trips"}", n(allSent.sumOf { sumDocQty(this, it) })) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Received", n(pGot)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Damaged & expired", n(totalBad)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Issues raised", "$pIss") { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
        ) else listOf(
            Stat("Received", n(pGot)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Sold", n(pSold)) { st.go(listOf(Route("home"), Route("activity")), mapOf("actW" to "home")) },
            Stat("Damaged & expired", n(totalBad)) { st.go(listOf(Route("ainv"), Route("cond"))) },
            Stat("Issues raised", "$pIss") { st.tab("issues") },
        )
    }

    // period is non-null for these three keys because homePeriod maps each of them to a range. The
    // live caption takes the first five characters of the time, for example "09:05".
    val caption = when (hf) {
        "yday" -> "Yesterday · ${Dates.dayLabel(period!!.first)}"
        "cus" -> "Custom · ${Dates.range(period!!.first, period.second)}"
        "lw" -> "Last week · ${Dates.range(period!!.first, period.second)}"
        else -> "Live · as of today, ${java.time.LocalTime.now(Dates.zone).toString().take(5)}"
    }
    // Custom only opens the range sheet, and "hf" changes to "cus" once the user applies dates
    // there. The other chips set "hf" directly and collapse the filter drop-down.
    val perChips = listOf("cur" to "Current", "yday" to "Yesterday", "lw" to "Last week", "cus" to "Custom").map { (k, l) ->
        Chip(l, hf == k) { if (k == "cus") openCustomRange() else st.setV("hf" to k, "dfOpen" to false) }
    }
    // These are the first four matching documents in data.docs order. With a period, a document
    // qualifies if it was created or received inside it.
    val recent = if (period != null) docs.filter { involves(it) && (inPeriod(it.createdAt) || inPeriod(it.receivedAt)) }.take(4).map { txRow(it) }
    else docs.filter { involves(it) }.take(4).map { txRow(it) }

    // This is the base model shared by all roles. Each branch below overrides only the fields it
    // needs through copy.
    val hero = HomeModel(
        greet = greeting, location = "", onLocation = null,
        sync = pill, syncIcon = syncIcon,
        dfText = caption, dfOpen = vb("dfOpen"), dfActive = hf != "cur",
        onDfToggle = { st.setV("dfOpen" to !vb("dfOpen")) },
        dfs = perChips,
        onDfEdit = if (hf == "cus") ({ openCustomRange() }) else null,
        heroK = "", heroV = "", heroU = "units in good condition",
        heroOpen = vb("heroOpen"),
        onHero = { st.setV("heroOpen" to !vb("heroOpen")) },
        stats = emptyList(), actions = emptyList(),
        minis = emptyList(),
        byWh = emptyList(), attention = emptyList(), recent = recent,
        onSeeAll = { if (isAdmin) st.go(listOf(Route("home"), Route("activity")), mapOf("actF" to "All")) else st.tab("activity") },
        unread = data.unreadNotices,
        onNotices = { st.push("notices") },
    )
    var model = hero

    if (isCashier()) {
        // === CASHIER HOME ===
        val myLocId = myLoc()
        // Cashier figures are limited to the cashier's own location and ignore the admin scope and
        // target list.
        val mine = data.financeRecords.filter { it.locationId == myLocId }
        val awaitingRecs = mine.filter { it.status == FinanceStatus.AWAITING }
        val discrepRecs = mine.filter { it.status == FinanceStatus.DISCREPANCY }
        // Only credit sales with a positive balance count as owing. The number of such records is
        // shown as a count of days.
        val creditSales = data.creditSales.filter { it.locationId == myLocId && it.balance > 0 }
        val creditBalance = creditSales.sumOf { it.balance }

        // Credit payments taken since the start of this week.
        val weekStart = Dates.startOf(Dates.weekStart(today()))
        // This reads payments on all of this location's credit sales, including ones already paid
        // off. Each payment time must parse as an ISO instant, and one made exactly at the week
        // start counts.
        val paidThisWeek = data.creditSales.filter { it.locationId == myLocId }
            .flatMap { it.payments }.filter { !Instant.parse(it.at).isBefore(weekStart) }
            .sumOf { it.amount }

        // The hero shows money owed rather than stock. For example, two open credit sales of 5,000
        // and 3,000 give Fmt.naira(8000) "from 2 days of credit sales".
        model = model.copy(
            location = L(myLocId),
            heroK = "Owed by customers",
            heroV = Fmt.naira(creditBalance),
            heroU = "from ${creditSales.size} ${if (creditSales.size == 1) "day" else "days"} of credit sales",
            stats = listOf(
                Stat("Awaiting figures", "${awaitingRecs.size}") {
                    st.go(listOf(Route("fins")), mapOf("finF" to "Awaiting"))
                },
                Stat("Discrepancies", "${discrepRecs.size}") {
                    st.go(listOf(Route("fins")), mapOf("finF" to "Discrepancies"))
                },
                Stat("Days owing", "${creditSales.size}") {
                    st.tab("credits")
                },
                Stat("Paid this week", Fmt.naira(paidThisWeek)) {
                    st.tab("credits")
                },
            ),
            actions = listOf(
                Action("Enter Figures", "naira", true) {
                    // Opens the last day in the awaiting list.
                    val day = awaitingRecs.lastOrNull()
                    // When there is nothing awaiting, the button only shows a toast and opens
                    // nothing.
                    if (day != null) openFinance(day)
                    else st.toast("No sales to record yet. You'll be told when Admin uploads them.")
                },
                Action("Credit Sales", "card", false) {
                    st.tab("credits")
                },
            ),
            attention = awaitingRecs.map { r ->
                Attention(
                    "Figures for ${periodText(r)}",
                    "${Fmt.naira(r.totalSales)} sold · enter where the money went",
                    "naira", Tone.info,
                ) { openFinance(r) }
            } + discrepRecs.map { r ->
                Attention(
                    "${gapText(r.difference)} · ${periodText(r)}",
                    "Financial discrepancy · Admin will resolve it",
                    "alert", Tone.err,
                ) { openFinance(r) }
            },
            // This location's latest days.
            recent = mine.take(4).map { financeRow(it) },
            onSeeAll = { st.tab("fins") },
            periodFilter = false,
            recentTitle = "Recent days",
        )
    } else if (isAdmin() && aLoc == "ALL") {
        // === ADMIN · GLOBAL VIEW ===
        val warehouses = data.warehouses()
        val shops = data.shops()

        // Returns in transit get their own attention card.
        val plainOut = data.docs.filter { it.status == DocStatus.TRANSIT && it.type != DocType.RETURN }
        // Transit documents are split by type so that returns get their own warning card, while
        // other deliveries share the "in transit" card.
        val returnTransit = data.docs.filter { it.status == DocStatus.TRANSIT && it.type == DocType.RETURN }
        // Warehouse stock is read from book, so it is closing stock when a period is set.
        val whStock = warehouses.sumOf { book.sumLocation(it, Condition.GOOD) }
        // Everything held at the transit location, in any condition.
        val transitStock = data.sumLoc("TR", Condition.GOOD) +
            data.sumLoc("TR", Condition.DAMAGED) + data.sumLoc("TR", Condition.EXPIRED)
        // Discrepancy issues are taken from all open issues, not just scoped ones. In this branch
        // every location is in scope anyway.
        val discrepancies = openIssues.filter { it.kind.isDiscrepancy }

        val subHome: String
        val metricH: String
        // Only the hero label depends on the period. The figure is always good stock across
        // warehouses and shops from book, which is already the closing book when a period is set.
        if (period == null) {
            subHome = "Total available stock"
            metricH = n(whStock + shops.sumOf { book.sumLocation(it, Condition.GOOD) })
        } else {
            subHome = "Closing stock"
            metricH = n(whStock + shops.sumOf { book.sumLocation(it, Condition.GOOD) })
        }

        // In transit · Warehouse stock · Shop stock · Open issues.
        if (period == null) stats = listOf(
            Stat("In transit", n(transitStock)) { st.push("transit") },
            Stat("Warehouse stock", n(whStock)) { st.go(listOf(Route("ainv"))) },
            Stat("Shop stock", n(shops.sumOf { book.sumLocation(it, Condition.GOOD) })) {
                // This tile opens the first shop's inventory. With no shops, tapping it does
                // nothing.
                shops.firstOrNull()?.let { st.go(listOf(Route("ainv"), Route("inventory", mapOf("loc" to it)))) }
            },
            Stat("Open issues", "${openIssues.size}") { st.tab("issues") },
        )

        // listOfNotNull in the attention list drops each group that is empty. The cards that
        // remain appear in a fixed order: issue discrepancies, deliveries, damage, expired,
        // returns, financial discrepancies, awaiting figures, then pre-orders.
        model = model.copy(
            location = "All locations", onLocation = { adminLocationSheet() },
            actions = listOf(
                Action("Financial Records", "book", true) { st.push("fins") },
                Action("Credit Sales", "card", false) { st.push("credits") },
            ),
            byWh = warehouses.map {
                // Each warehouse row shows its good stock from the same book as the hero and opens
                // that warehouse's inventory.
                WhRow(L(it), n(book.sumLocation(it, Condition.GOOD))) {
                    st.go(listOf(Route("ainv"), Route("inventory", mapOf("loc" to it))))
                }
            },
            heroK = subHome, heroV = metricH,
            stats = stats,
            attention = listOfNotNull(
                if (discrepancies.isNotEmpty()) Attention("${discrepancies.size} open ${if (discrepancies.size == 1) "discrepancy" else "discrepancies"}", "Review and resolve", "flag", Tone.err) { st.go(listOf(Route("issues")), mapOf("issType" to "Discrepancies", "issTab" to "open")) } else null,
                if (plainOut.isNotEmpty()) Attention("${plainOut.size} ${if (plainOut.size == 1) "delivery" else "deliveries"} in transit", "Awaiting receipt at destination", "truck", Tone.info) { st.push("transit") } else null,
                openIssues.filter { it.kind == IssueKind.DAMAGE }.takeIf { it.isNotEmpty() }?.let { dmg -> Attention(
                    "${n(dmg.sumOf { d -> d.outstanding })} damaged units to resolve",
                    "${dmg.size} damage records across locations",
                    "alert", Tone.warn,
                ) { st.go(listOf(Route("issues")), mapOf("issType" to "Damage", "issTab" to "open")) } },
                openIssues.filter { it.kind == IssueKind.EXPIRED }.takeIf { it.isNotEmpty() }?.let { exp -> Attention(
                    "${n(exp.sumOf { d -> d.outstanding })} expired units to resolve",
                    "${exp.size} expired records across locations",
                    "clock", Tone.warn,
                ) { st.go(listOf(Route("issues")), mapOf("issType" to "Expired", "issTab" to "open")) } },
                returnTransit.takeIf { it.isNotEmpty() }?.let { rets -> Attention(
                    "${rets.size} ${if (rets.size == 1) "return" else "returns"} in transit",
                    "${L(rets.first().from)} → ${L(rets.first().to)}",
                    "ret", Tone.warn,
                ) { st.push("transit") } },
                data.financeRecords.filter { it.status == FinanceStatus.DISCREPANCY }.takeIf { it.isNotEmpty() }?.let { ds -> Attention(
                    "${ds.size} financial ${if (ds.size == 1) "discrepancy" else "discrepancies"}",
                    ds.map { L(it.locationId) }.distinct().joinToString(" · ") + " · cash at hand doesn't match the sales",
                    "naira", Tone.err,
                ) { st.go(listOf(Route("home"), Route("fins")), mapOf("finF" to "Discrepancies")) } },
                data.financeRecords.filter { it.status == FinanceStatus.AWAITING }.takeIf { it.isNotEmpty() }?.let { aw -> Attention(
                    "${aw.size} ${if (aw.size == 1) "day" else "days"} awaiting cashier figures",
                    aw.map { L(it.locationId) }.distinct().joinToString(" · "),
                    "clock", Tone.info,
                ) { st.go(listOf(Route("home"), Route("fins")), mapOf("finF" to "Awaiting")) } },
                // Pre-orders that are paid for but still waiting on stock.
                awaiting.takeIf { it.isNotEmpty() }?.let { aw -> Attention(
                    "${tot(aw.map { it.productId to it.owed })} pre-ordered, awaiting stock",
                    aw.map { L(it.locationId) }.distinct().joinToString(" · ") + " · paid for, not yet supplied",
                    "clock", Tone.info,
                ) { st.go(listOf(Route("issues")), mapOf("issType" to "Discrepancies", "issTab" to "open")) } },
            ),
        )
    } else if (isAdmin()) {
        // === ADMIN · SINGLE LOCATION ===
        val isShopL = data.locationById[aLoc]?.kind == LocationKind.SHOP
        // An id missing from locationById counts as not a shop, so it gets the warehouse-style
        // action below.
        val sLoc = L(aLoc)
        val sub = if (period == null) "Available stock" else "Closing stock"
        val metric = n(totalGood)
        // The tiles report outgoing and incoming transit as unit totals, not document counts. For
        // example, two transfers of 40 and 60 units show 100.
        if (period == null) stats = listOf(
            Stat("Outgoing in transit", n(transOut.sumOf { sumDocQty(this, it) })) { st.push("transit", "loc" to aLoc) },
            Stat("Incoming", n(transIn.sumOf { sumDocQty(this, it) })) { st.push("transit", "loc" to aLoc) },
            Stat("Damaged & expired", n(totalBad)) { st.go(listOf(Route("ainv"), Route("cond"))) },
            Stat("Open issues", "${scopedIssues.size}") { st.tab("issues") },
        )
        // The admin keeps the location switcher here, so the single-location view can return to
        // "ALL" through the same sheet.
        model = model.copy(
            heroK = sub, heroV = metric,
            location = sLoc, onLocation = { adminLocationSheet() },
            stats = stats,
            actions = listOf(
                Action("View Inventory", "box", true) {
                    st.go(listOf(Route("ainv"), Route("inventory", mapOf("loc" to aLoc))))
                },
                // Shops get the sales upload, warehouses the stock condition view.
                if (isShopL) Action("Upload Sales", "upload", false) { startUpload() }
                else Action("Stock Condition", "alert", false) { st.go(listOf(Route("ainv"), Route("cond"))) },
            ),
            attention = scopedIssues.take(5).map {
                // At most five scoped issues are listed. The subtitle is the kind label, with "
                // discrepancy" appended for discrepancy kinds.
                Attention("${it.id} · ${P(it.productId).name}",
                    it.kind.label + if (it.kind.isDiscrepancy) " discrepancy" else "",
                    "flag", Tone.err) { st.go(listOf(Route("issues"), Route("iss", mapOf("id" to it.id)))) }
            },
        )
    } else if (isShop()) {
        // === SHOP STAFF ===
        val myLocS = myLoc()
        // Pending returns are this shop's outgoing transit documents of type return, still waiting
        // at the warehouse.
        val pendingReturns = transOut.filter { it.type == DocType.RETURN }
        // These are open requests raised by this shop, matched on fromId. The warehouse branch
        // below matches on toId instead.
        val requests = data.requests.filter { it.status == RequestStatus.OPEN && it.fromId == myLocS }
        val sLoc = L(myLocS)
        val sub = if (period == null) "Current shop stock" else "Closing stock"
        val metric = n(totalGood)
        // A shop gets three live tiles. Issues and returns open filtered activity lists rather
        // than the issues tab.
        if (period == null) stats = listOf(
            Stat("Incoming", n(transIn.sumOf { sumDocQty(this, it) })) { st.push("incoming") },
            Stat("Pending returns", "${pendingReturns.size}") { st.go(listOf(Route("home"), Route("activity")), mapOf("actF" to "Returns")) },
            Stat("Open issues", "${scopedIssues.size}") { st.go(listOf(Route("home"), Route("activity")), mapOf("actF" to "Discrepancies")) },
        )
        // A shop gets no location switcher, since onLocation stays null from the base model.
        model = model.copy(
            heroK = sub, heroV = metric, location = sLoc,
            stats = stats,
            actions = listOf(
                Action("Receive Delivery", "receive", true) { st.push("rcvsel") },
                Action("Request Stock", "req", false) { st.push("reqs") },
            ),
            minis = listOf(
                Action("Send Out", "send", false) { st.push("sendout") },
                Action("Stock Count", "clip", false) { startCount() },
            ),
            attention = transIn.map {
                // Each incoming delivery gets its own card, which starts receiving that document
                // directly.
                Attention("${it.id} is ready for receiving", "${L(it.from)} · ${totDoc(it.lines)}", "truck", Tone.info) { startReceiving(it.id) }
            } + pendingReturns.map {
                Attention("Return ${it.id} awaiting warehouse", "${L(it.to)} · ${totDoc(it.lines)}", "ret", Tone.warn) { st.push("txn", "id" to it.id) }
            },
            recent = if (period == null) {
                // Live recent rows list this shop's requests first and then its documents, cut to
                // four in total. Four or more open requests leave no room for documents.
                val reqRows = requests.map { reqRow(it) }
                val txRows = docs.filter { involves(it) }.map { txRow(it) }
                (reqRows + txRows).take(4)
            } else recent,
        )
    } else {
        // === WAREHOUSE STAFF ===
        val myLocW = myLoc()
        // These are open requests addressed to this warehouse, matched on toId.
        val open = data.requests.filter { it.status == RequestStatus.OPEN && it.toId == myLocW }
        // Start of today, for today's sent-out count.
        val dayStart = Dates.startOf(today())
        // Today's sent-out figure always uses the current day, even when a past period is
        // selected. It applies the same three document types as the period "Sent out" tile.
        val sentToday = docs.filter { it.from == myLocW && it.type in setOf(DocType.TRANSFER, DocType.WTRANSFER, DocType.CUSTOMER) && !Dates.parse(it.createdAt).isBefore(dayStart) }
        // An empty label for this location is replaced with the placeholder text.
        val sLoc = L(myLocW).ifEmpty { "No warehouse assigned" }
        // The switcher is offered only when more than one warehouse is assigned, and it is
        // evaluated when the screen is built.
        val multi = st.myWarehouses().size > 1
        val sub = if (period == null) "Available stock" else "Closing stock"
        val metric = n(totalGood)
        if (period == null) stats = listOf(
            Stat("Sent out today · ${sentToday.size} ${if (sentToday.size == 1) "trip" else "trips"}", n(sentToday.sumOf { sumDocQty(this, it) })) { st.go(listOf(Route("home"), Route("activity")), mapOf("actF" to "Sent Out")) },
            Stat("In transit", n(transOut.sumOf { sumDocQty(this, it) })) { st.push("transit", "loc" to myLocW) },
            Stat("Pending receipts", "${transIn.size}") { st.push("incoming") },
            Stat("Pending requests", "${open.size}") {
                // This tile starts a transfer for the first open request. With none, it shows a
                // toast instead.
                val r = open.firstOrNull()
                if (r != null) startTransfer("shop", r.fromId) else st.toast("No pending requests")
            },
        )
        model = model.copy(
            heroK = sub, heroV = metric, location = sLoc,
            // Only staff assigned to several warehouses can switch.
            onLocation = if (multi) ({
                // The current warehouse is preselected, and picking one calls st.switchWarehouse.
                // The subtitle states how many warehouses are assigned.
                locationSheet("Switch warehouse", st.myWarehouses(), myLocW, "You are assigned to ${st.myWarehouses().size} warehouses") { id -> st.switchWarehouse(id) }
            }) else null,
            stats = stats,
            actions = listOf(
                Action("Receive Stock", "receive", true) { startReceive() },
                Action("Send Out", "send", false) { st.push("sendout") },
            ),
            minis = listOf(
                Action("Stock Count", "clip", false) { startCount() },
                Action("Incoming", "truck", false) { st.push("incoming") },
            ),
            attention = transIn.map {
                // Incoming returns get the return icon, while other inbound documents get the
                // truck. Both start receiving the document.
                Attention("${it.id} awaiting receipt", "${L(it.from)} · ${totDoc(it.lines)}", if (it.type == DocType.RETURN) "ret" else "truck", Tone.warn) { startReceiving(it.id) }
            } + open.map {
                // Each open request becomes its own card that starts a transfer to the requesting
                // shop. All open discrepancies are folded into a single card.
                Attention("${L(it.fromId)} requested stock", "${it.id} · ${tot(it.lines.map { l -> l.productId to l.qty })}", "req", Tone.info) { startTransfer("shop", it.fromId) }
            } + listOfNotNull(scopedIssues.filter { it.kind.isDiscrepancy }.takeIf { it.isNotEmpty() }?.let { ds -> Attention(
                "${ds.size} open ${if (ds.size == 1) "discrepancy" else "discrepancies"}",
                "Under review by Admin", "flag", Tone.err,
            ) { st.go(listOf(Route("home"), Route("activity")), mapOf("actF" to "Discrepancies")) } }),
        )
    }

    // A newer app version is offered at the top of the attention list.
    // The banner is prepended so it always sits above the role's attention cards.
    val banner = newerApp?.let {
        Attention(
            "New app version ${it.versionName}",
            "Tap to download it, then install it over this one",
            "receive", Tone.info,
        ) { st.openDownloadPage() }
    }
    // The attention list is finalised only here, so no role branch sees or reorders the banner.
    return Screen(appBar = false, tabs = true, body = Body.Home(
        model.copy(attention = listOfNotNull(banner) + model.attention),
    ))
}

/** Opens the custom range sheet; with no period set, it starts a week before today. */
private fun S.openCustomRange() {
    // An existing period, including a live "yday" or "lw" one, seeds the sheet. With no period it
    // falls back to seven days ago through today.
    val cur = homePeriod() ?: (today().minusDays(7) to today())
    // Applying stores the dates as ISO strings under "hfFrom" and "hfTo", which homePeriod parses
    // back. It also sets "hf" to "cus" and closes the drop-down.
    rangeSheet("Custom date range", "Figures show closing stock and movements for this period", cur.first, cur.second) { f, t ->
        st.setV("hf" to "cus", "hfFrom" to f.toString(), "hfTo" to t.toString(), "dfOpen" to false)
    }
}

/**
 * The admin location picker: "ALL", then every warehouse, then every shop.
 */
private fun S.adminLocationSheet() {
    // The current "aLoc" value is preselected, and "ALL" is the default when none is stored.
    // Picking only writes "aLoc", and homeScreen rescopes on its next build.
    locationSheet("Choose location", listOf("ALL") + data.warehouses() + data.shops(), vs("aLoc", "ALL")) { id ->
        st.setV("aLoc" to id)
    }
}
