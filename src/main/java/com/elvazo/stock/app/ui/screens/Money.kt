/*
 * Builds the Sales & Money report screen from the arguments of the top "smr" route: location,
 * period preset or custom dates, and grouping. The period becomes an inclusive date range, and
 * location, range and grouping are joined into a key that must match the stored "smKey" before the
 * stored report in "sm" is used. Every choice made on the screen replaces the top route with
 * merged arguments, so the screen is rebuilt with a new key and its load callback fetches for that
 * key. Ranges longer than SalesMoney.MAX_DAYS skip loading, hide the report body and disable both
 * downloads.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.api.ReportRow
import com.elvazo.stock.api.SalesMoneyReport
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.rules.SalesMoney
import java.time.LocalDate

// ── Sales & Money ───────────────────────────────────────────────────────────
// State keys: sm, smKey, smErr, smN.

private val presets = listOf(
    "today" to "Today", "yday" to "Yesterday", "tw" to "This week",
    "lw" to "Last week", "tm" to "This month", "lm" to "Last month",
    "tq" to "This quarter", "lq" to "Last quarter", "ty" to "This year",
    "cus" to "Custom dates…",
)

/**
 * A missing argument reads as "", which matches no preset key, no location and no group name, so
 * each lookup below falls back to its default.
 */
private fun S.moneyArg(k: String): String = top.arg(k).orEmpty()
/**
 * Replaces the current top entry of the stack instead of pushing, so changing a filter doesn't add
 * a back step. The new pairs are appended after the existing arguments.
 */
private fun S.moneySet(vararg kv: Pair<String, String>) =
    st.go(ui.stack.dropLast(1) + Route("smr", top.a + kv))

/**
 * Returns the preset key actually used, with an inclusive start and end. An empty or unknown "p"
 * becomes "tm", which is this month up to today. Every "this …" preset ends today rather than at
 * the period's end.
 */
private fun S.moneyPeriod(): Triple<String, LocalDate, LocalDate> {
    val now = today()
    val weekStart = Dates.weekStart(now)
    // Goes back to the first month of the current quarter. For month 8: (8 - 1) / 3 = 2, then 2 *
    // 3 + 1 = 7, so the quarter starts on day 1 of month 7.
    val quarterStart = now.withMonth(((now.monthValue - 1) / 3) * 3 + 1).withDayOfMonth(1)
    fun p(k: String, a: LocalDate, b: LocalDate) = Triple(k, a, b)
    // For "lw", the range runs from seven days before this week's start to the day before it,
    // which is a full previous week. For "lq", the end is the day before this quarter starts.
    return when (val k = moneyArg("p")) {
        "today" -> p(k, now, now)
        "yday" -> { val d = now.minusDays(1); p(k, d, d) }
        "tw" -> p(k, weekStart, now)
        "lw" -> p(k, weekStart.minusDays(7), weekStart.minusDays(1))
        "lm" -> { val first = now.withDayOfMonth(1).minusMonths(1); p(k, first, first.withDayOfMonth(first.lengthOfMonth())) }
        "tq" -> p(k, quarterStart, now)
        "lq" -> p(k, quarterStart.minusMonths(3), quarterStart.minusDays(1))
        "ty" -> p(k, now.withDayOfYear(1), now)
        "cus" -> {
            // If "from" is missing or can't be parsed, the start falls back to the first of the
            // current month. The next line does the same for "to" with today. No ordering between
            // the two dates is enforced here.
            val a = runCatching { LocalDate.parse(moneyArg("from")) }.getOrDefault(now.withDayOfMonth(1))
            val b = runCatching { LocalDate.parse(moneyArg("to")) }.getOrDefault(now)
            p(k, a, b)
        }
        else -> p("tm", now.withDayOfMonth(1), now)
    }
}

/**
 * Picking a preset applies it at once. "cus" opens a second sheet for the range, seeded with the
 * current dates. Both paths clear "g", so the grouping falls back to SalesMoney.defaultGroup for
 * the new range.
 */
private fun S.moneyPeriodSheet(current: String, from: LocalDate, to: LocalDate) {
    val opts = presets.map { SheetSpec.Opt(it.first, it.second) }
    // The options sheet is closed before acting on the choice. For "cus", that happens before the
    // range sheet opens.
    st.sheet(SheetSpec.Opts("Report period", "", opts, current) { k ->
        st.sheet(null)
        if (k == "cus") {
            rangeSheet("Report period", "Choose up to a year", from, to) { a, b ->
                moneySet("p" to "cus", "from" to a.toString(), "to" to b.toString(), "g" to "")
            }
        } else moneySet("p" to k, "g" to "")
    })
}

/**
 * Turns one report row into a tappable menu entry. The label comes from the row's own dates and
 * the chosen grouping.
 */
private fun S.moneyRow(row: ReportRow, group: ReportGroup, loc: String) = run {
    val f = row.figures
    // The first matching case wins, so cash problems outrank missing figures, which outrank
    // no-sales days and then missing amounts. A row that is both short and over gets one combined
    // red pill instead of two amounts.
    val pill = when {
        f.short > 0 && f.over > 0 -> Pill("Short and over", Tone.err)
        f.short > 0 -> Pill("${Fmt.nairaWhole(f.short)} short", Tone.err)
        f.over > 0 -> Pill("${Fmt.nairaWhole(f.over)} over", Tone.warn)
        f.awaitingRecords > 0 -> Pill("Awaiting figures", Tone.info)
        // With day grouping a row covers a single day, so no count is shown. Wider rows show how
        // many days had no sales.
        f.daysNoSales > 0 -> Pill(
            if (group == ReportGroup.DAY) "No sales" else "${f.daysNoSales} without sales",
            Tone.warn,
        )
        f.salesNoAmount > 0 -> Pill("No amount", Tone.warn)
        else -> null
    }
    // Tapping pushes a new report for exactly this row's range as custom dates at the same
    // location. No "g" is passed, so the pushed screen uses the default grouping for that narrower
    // range.
    MenuItem(
        if (group == ReportGroup.DAY) "clock" else "trend",
        SalesMoney.rowLabel(LocalDate.parse(row.from), LocalDate.parse(row.to), group),
        "Sales ${Fmt.naira(f.sales)} · Received ${Fmt.naira(f.received)}",
        C.brand50, C.brandInk, pill,
        { st.push("smr", "loc" to loc, "p" to "cus", "from" to row.from, "to" to row.to) },
    )
}

/**
 * Fetches the report file for the current filters while the online progress message shows, then
 * saves it under a name built from scope, dates and format.
 */
private fun S.salesMoneyDownload(
    tooLong: Boolean, loc: String, from: LocalDate, to: LocalDate,
    group: ReportGroup, scopeLabel: String, format: String,
) {
    // The foot buttons are already disabled when tooLong is set; this return also stops the call
    // if the function is invoked anyway.
    if (tooLong) return
    st.online("Preparing report…") {
        // "ALL" is sent as a null location, the same as in the screen's load call.
        val f = st.c.api.salesMoneyFile(
            format, if (loc == "ALL") null else loc, from, to, group,
        )
        // Any format other than "pdf" is saved with the CSV mime type.
        st.saveFile(
            "Sales and money - $scopeLabel - $from to $to.$format",
            if (format == "pdf") "application/pdf" else "text/csv", f,
        )
    }
}

/**
 * Builds the blocks from the report only when its key matches, and builds the foot and load
 * callback from the same loc, range and g.
 */
fun S.salesMoneyScreen(): Screen {
    val locList = listOf("ALL") + data.shops() + data.warehouses()
    // A location that is no longer a shop or warehouse falls back to "ALL" instead of requesting
    // an unknown id.
    val loc = moneyArg("loc").takeIf { it in locList } ?: "ALL"
    val (periodKey, from, to) = moneyPeriod()
    val groups = SalesMoney.groups(from, to)
    // "g" must name a ReportGroup entry and also be one of the groups allowed for this range.
    // Otherwise the range's default is used, for example when a shorter custom range no longer
    // allows the previous grouping.
    val g = ReportGroup.entries.firstOrNull { it.name == moneyArg("g") }
        ?.takeIf { it in groups } ?: SalesMoney.defaultGroup(from, to)
    val tooLong = SalesMoney.days(from, to) > SalesMoney.MAX_DAYS
    val scopeLabel = if (loc == "ALL") "All locations" else L(loc)
    // Changing location, either date or grouping changes this key, so a report fetched for other
    // filters is ignored on the next line.
    val key = "$loc:$from:$to:$g"

    // If the stored report belongs to another key, rep is null and none of the report sections are
    // built.
    val rep: SalesMoneyReport? = (vAny("sm") as SalesMoneyReport?)?.takeIf { vs("smKey") == key }

    val blocks = buildList<B> {
        // ── Scope ────────────────────────────────────────────────────────
        add(B.Select(
            "Location", scopeLabel, "Choose a location", false,
            {
                // Every non-"ALL" id whose location isn't a shop is described as "Warehouse",
                // including ids missing from locationById.
                val opts = locList.map {
                    // This loc shadows the outer loc only inside this lambda. The sheet call below
                    // is outside the lambda, so it still receives the selected location id.
                    val loc = data.locationById[it]
                    SheetSpec.Opt(
                        it,
                        if (it == "ALL") "All locations" else L(it),
                        if (it == "ALL") "Every shop and warehouse"
                        else if (loc?.kind == LocationKind.SHOP) "Shop" else "Warehouse",
                    )
                }
                st.sheet(SheetSpec.Opts("Location", "", opts, loc) { v ->
                    st.sheet(null)
                    moneySet("loc" to v)
                })
            },
        ))
        // For a preset this reads as the preset name followed by the date range. For custom dates
        // only the range is shown.
        val periodLabel =
            listOfNotNull(presets.toMap()[periodKey].takeIf { periodKey != "cus" }, Dates.range(from, to))
                .joinToString(" · ")
        add(B.Select("Period", periodLabel, "Choose the period", false,
            { moneyPeriodSheet(periodKey, from, to) }))

        if (tooLong) {
            add(B.Banner(Tone.warn, "alert", "Period too long",
                "Choose up to a year."))
        } else {
            // ── Loading / failure ────────────────────────────────────────
            reportState("sm", key, "report")?.let(::add)
            // The retry button appears only when an error is recorded and there is no report for
            // the current key.
            if (vs("smErr").isNotEmpty() && rep == null) {
                // Appending "1" gives smN a different value on every tap.
                add(B.Btn("Try Again", "secondary", "sync") { st.setV("smN" to vs("smN") + "1") })
            }
        }

        // The tooLong check repeats the earlier guard, so a report stored before the range grew
        // too long is never shown.
        if (rep != null && !tooLong) {
            val t = rep.totals
            add(B.Tally(listOf(
                B.TallyItem("Sales", Fmt.nairaWhole(t.sales)),
                B.TallyItem("Money received", Fmt.nairaWhole(t.received), C.ok),
            )))

            if (t.awaitingRecords > 0) add(B.Banner(Tone.info, "clock",
                "${t.awaitingRecords} daily "+(if (t.awaitingRecords == 1) "record" else "records")+" waiting for the cashier",
                "${Fmt.naira(t.awaitingSales)} of sales isn't in money received until the figures are entered."))
            if (rep.noSalesDays.isNotEmpty()) {
                // Each day gets its location name appended only when all locations are shown.
                // Otherwise the location is already known from the scope.
                val labels = rep.noSalesDays.map {
                    Dates.dayLabel(LocalDate.parse(it.day)) +
                        (if (loc == "ALL") " (${L(it.locationId)})" else "")
                }
                // Lists at most five days. For example, 8 days shows five labels and then "and 3
                // more".
                add(B.Banner(Tone.warn, "upload",
                    "${labels.size} shop "+(if (labels.size == 1) "day" else "days")+" with no sales",
                    labels.take(5).joinToString(", ") +
                        (if (labels.size > 5) " and ${labels.size - 5} more" else "") +
                        ". Upload the sales file if the shop was open."))
            }
            if (rep.uploadsInReview.isNotEmpty()) add(B.Banner(Tone.warn, "file",
                "${rep.uploadsInReview.size} sales ${if (rep.uploadsInReview.size == 1) "file" else "files"} waiting for review",
                "Apply ${if (rep.uploadsInReview.size == 1) "it" else "them"} under Sales uploads to count the sales."))
            if (t.salesNoAmount > 0) add(B.Banner(Tone.warn, "naira",
                "${t.salesNoAmount} ${if (t.salesNoAmount == 1) "sale has" else "sales have"} no amount",
                "Their value isn't in the sales total. Add the amount on the sales record."))

            // The grouping switch appears only when more than one grouping is allowed and the
            // range spans more than one day. Tapping a segment stores its enum name in "g".
            if (groups.size > 1 && from != to) add(B.Seg(
                groups.map { x -> B.SegItem(x.label, x == g, { moneySet("g" to x.name) }) }))

            // The breakdown list appears only when the report has two or more rows.
            if (rep.rows.size > 1) add(B.Menu(rep.rows.map { moneyRow(it, g, loc) }))

            // ── Sales ────────────────────────────────────────────────────
            add(B.Head("Sales"))
            add(B.Kv(buildList {
                add(B.KvRow("Total sales", Fmt.naira(t.sales)))
                rep.categories.forEach {
                    add(B.KvRow(
                        SalesMoney.categoryLabel(it.category),
                        Fmt.naira(it.amount) +
                            (if (it.noAmount > 0) " + ${it.noAmount} with no amount" else ""),
                    ))
                }
                add(B.KvRow("Units sold", tot(rep.products.map { it.productId to it.qty }, "None")))
            }))

            // ── Money received ───────────────────────────────────────────
            add(B.Head("Money received"))
            add(B.Kv(buildList {
                add(B.KvRow("Cash deposited", Fmt.naira(t.cashDeposit)))
                add(B.KvRow("POS", Fmt.naira(t.posDeposit)))
                add(B.KvRow("Bank transfers", Fmt.naira(t.bankPayments)))
                add(B.KvRow("Spent on expenses", Fmt.naira(t.expenses)))
                add(B.KvRow("Cash at hand", Fmt.naira(t.cashAtHand)))
                add(B.KvRow("Received from sales", Fmt.naira(t.fromSales)))
                add(B.KvRow("Debtors' repayments", Fmt.naira(t.repaid)))
                add(B.KvRow("Total received", Fmt.naira(t.received)))
            }))
            // The repayment split is shown only when something was repaid.
            if (t.repaid > 0) add(B.Note(
                "Repaid by cash ${Fmt.naira(t.repaidCash)} · POS ${Fmt.naira(t.repaidPos)} · bank transfer ${Fmt.naira(t.repaidTransfer)}."))
            add(B.Note("Received from sales is what the cashiers recorded for these " +
                "sales. Debtors' repayments count on the day they were paid."))

            // ── Credit ───────────────────────────────────────────────────
            add(B.Head("Credit"))
            add(B.Kv(listOf(
                B.KvRow("Sold on credit", Fmt.naira(t.creditSold)),
                B.KvRow("Repaid by debtors", Fmt.naira(t.repaid)),
                B.KvRow("Still owed at the end",
                    Fmt.naira(rep.owedAtEnd) +
                        if (rep.owingDays > 0) " · ${rep.owingDays} ${if (rep.owingDays == 1) "day" else "days"}" else ""),
            )))

            // ── Short / over ─────────────────────────────────────────────
            add(B.Head("Cash short or over"))
            add(B.Kv(buildList {
                add(B.KvRow("Short", Fmt.naira(t.short)))
                add(B.KvRow("Over", Fmt.naira(t.over)))
                // Outcomes without a settled outcome are labelled "Not settled yet". When both
                // short and over are zero, the value text is empty.
                rep.outcomes.forEach { o ->
                    add(B.KvRow(
                        o.outcome?.label ?: "Not settled yet",
                        listOfNotNull(
                            if (o.short > 0) "${Fmt.naira(o.short)} short" else null,
                            if (o.over > 0) "${Fmt.naira(o.over)} over" else null,
                        ).joinToString(" · ")))
                }
            }))

            // ── Expenses ─────────────────────────────────────────────────
            if (rep.expenses.isEmpty()) add(B.Text("Expenses", "None recorded."))
            else add(B.Timeline(
                "Expenses · ${Fmt.naira(t.expenses)}",
                rep.expenses.take(10).map {
                    // Only the first ten expenses are listed, while the title carries the full
                    // expense total.
                    B.TimelineItem(
                        "${Fmt.naira(it.amount)} · ${it.note}",
                        Dates.dayLabel(LocalDate.parse(it.day)) +
                            if (loc == "ALL") " · ${L(it.locationId)}" else "",
                    )
                }))

            // ── Repayments ───────────────────────────────────────────────
            if (rep.repayments.isNotEmpty()) add(B.Timeline(
                "Debtors' repayments · ${Fmt.naira(t.repaid)}",
                rep.repayments.take(10).map {
                    B.TimelineItem(
                        "${Fmt.naira(it.amount)} · ${it.method.label} · ${it.by}",
                        "Paid ${Dates.relativeDay(it.at)} · for the credit sales of " +
                            Dates.dayLabel(LocalDate.parse(it.creditDay)) +
                            if (loc == "ALL") " · ${L(it.locationId)}" else "",
                    )
                }))

            // ── Products ─────────────────────────────────────────────────
            add(B.Head("Products sold"))
            if (rep.products.isEmpty()) add(B.Note("Nothing was sold in this period."))
            else add(B.Kv(rep.products.take(10).map {
                // "No amount" replaces the figure only when the product is flagged with no amount
                // and its amount is zero. A partial amount is still shown as money.
                B.KvRow(P(it.productId).name,
                    "${if (it.noAmount && it.amount == 0L) "No amount" else Fmt.naira(it.amount)} · ${qtyText(it.productId, it.qty)}")
            }))
            // The note appears only when more than ten products were sold, matching the ten rows
            // listed above.
            if (rep.products.size > 10) add(B.Note(
                "The top 10 of ${rep.products.size} products. The PDF and Excel files list them all."))

            // ── Provenance ───────────────────────────────────────────────
            val records = rep.recordIds.mapNotNull { data.financeById[it] }
            // Record ids with no entry in financeById are dropped, so the count and the "more"
            // note reflect only locally known records.
            if (records.isNotEmpty()) {
                add(B.Rows("Daily records", records.take(7).map {
                    financeRow(it)
                }))
                // Seven records are listed. For example, 12 records show seven rows and "5 more
                // under Financial Records."
                if (records.size > 7) add(B.Note(
                    "${records.size - 7} more under Financial Records."))
            }

            add(B.Menu(listOf(
                MenuItem("book", "Financial Records", "Each day's figures from the cashiers",
                    C.brand50, C.brandInk, null, { st.push("fins") }),
                MenuItem("card", "Credit Sales", "What customers owe and have paid",
                    C.brand50, C.brandInk, null, { st.push("credits") }),
            )))
        }
    }

    // The subtitle repeats the scope and range. When tooLong is set, both downloads are disabled
    // and load is null, so nothing is fetched for that range.
    return Screen("Sales & Money", "$scopeLabel · ${Dates.range(from, to)}",
        foot = Foot(
            FootBtn("Download PDF",
                { salesMoneyDownload(tooLong, loc, from, to, g, scopeLabel, "pdf") }, tooLong),
            FootBtn("Excel (CSV)",
                { salesMoneyDownload(tooLong, loc, from, to, g, scopeLabel, "csv") }, tooLong),
        ),
        body = Body.Blocks(blocks),
        load = if (tooLong) null else
            reportLoad("sm", key) {
                // The fetch uses the same location mapping and grouping as the download and the
                // key, so a fetched report matches the key it is stored under.
                st.c.api.salesMoney(if (loc == "ALL") null else loc, from, to, g)
            },
    )
}
