/*
 * Builds the stock and activity screens for a user session, as extension functions on S. Each
 * screen reads its filters back from stored view values (vs), computes quantities from the data's
 * stock book per location and condition, and returns a plain Screen model. The model's callbacks
 * never change it directly: they store new values with st.setV, push or replace routes, or open
 * sheets, so the next build shows the change. "ALL" is a pseudo-location that each screen expands
 * itself, and "TR" is the on-vehicles location.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.ActivityModel
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Chip
import com.elvazo.stock.app.ui.FilterBtn
import com.elvazo.stock.app.ui.InvRow
import com.elvazo.stock.app.ui.InventoryModel
import com.elvazo.stock.app.ui.LedgerRow
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.ProductModel
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.app.ui.TxRow
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.rules.StockBook
import java.time.LocalDate

/** Opens a single-choice sheet over [options] (key to label); picking closes it and passes the key to [onPick]. */
private fun S.optSheet(title: String, options: List<Pair<String, String>>, current: String, onPick: (String) -> Unit) {
    // The sheet is closed before onPick runs, so a callback that opens a follow-up sheet (as the
    // custom-date choices do) does not have it closed straight after.
    st.sheet(SheetSpec.Opts(title, "", options.map { SheetSpec.Opt(it.first, it.second) }, current) { v ->
        st.sheet(null)
        onPick(v)
    })
}

/** The day stock is shown as of when the Inventory "as of" filter is on a specific date, or null for "now" (today). */
private fun S.asOfDate(): LocalDate? = when (vs("invAsOf", "today")) {
    "yday" -> today().minusDays(1)
    "cus" -> runCatching { LocalDate.parse(vs("invDate")) }.getOrNull()
    "lw" -> Dates.weekStart(today()).minusDays(1)
    else -> null
}

/** Stock for a plain [condition] across [locs]. */
private fun inventoryQty(locs: List<String>, book: StockBook, id: String, condition: Condition): Long =
    locs.sumOf { book.qty(it, id, condition) }

/** The Inventory screen: search, sort, category, condition filter and an "as of" date over the stock at the chosen location. */
fun S.inventoryScreen(): Screen {
    // A route argument wins, so the admin overview and product links can open any location;
    // otherwise admins see every location and others only their own.
    val loc = top.arg("loc") ?: if (isAdmin) "ALL" else myLoc()
    // A root screen is shown as a tab without an app bar; a pushed one gets the app bar (see the
    // return below).
    val single = ui.stack.size == 1
    // Lowercased once so the match against lowercased name and code ignores case.
    val query = vs("q").trim().lowercase()
    val condKey = vs("invCond", "all")
    val date = asOfDate()
    // With a past day chosen, balances are rebuilt at the end of that day; otherwise live stock is
    // used. An unparseable custom date gives null here, so live stock is shown.
    val book = date?.let { data.stockAt(Dates.endOf(it)) } ?: data.stock
    // "ALL" covers warehouses and shops only; stock on vehicles is not counted in this list.
    val locs = if (loc == "ALL") data.warehouses() + data.shops() else listOf(loc)
    // Both "all" and "good" show good stock; they differ only in whether the warning pills are
    // drawn and whether the reset button appears.
    val condition = when (condKey) {
        "damaged" -> Condition.DAMAGED
        "expired" -> Condition.EXPIRED
        else -> Condition.GOOD
    }
    val cat = vs("cat", "All")
    // Categories follow their first appearance among active products, between the fixed "All" and
    // "Needs attention" entries.
    val cats = listOf("All") + data.activeProducts().map { it.category }.distinct() + "Needs attention"
    // A product passes when the search matches, the category matches (or, for "Needs attention",
    // it has no good stock or any damaged or expired stock), and, under a damaged or expired
    // filter, it holds some of that condition. Example: 5 good and 2 damaged appears under "Needs
    // attention" and under "Damaged".
    val filtered = data.activeProducts().filter {
        (query.isEmpty() || it.name.lowercase().contains(query) || it.code.lowercase().contains(query)) &&
            (cat == "All" || it.category == cat || cat == "Needs attention" && (inventoryQty(locs, book, it.id, Condition.GOOD) == 0L || inventoryQty(locs, book, it.id, Condition.DAMAGED) > 0L || inventoryQty(locs, book, it.id, Condition.EXPIRED) > 0L)) &&
            (condition == Condition.GOOD || inventoryQty(locs, book, it.id, condition) > 0L)
    }
    // Quantity sort compares b to a, so the largest stock comes first; otherwise names sort A to Z
    // ignoring case.
    val sorted = if (vs("sort") == "qty") filtered.sortedWith { a, b ->
        compareValues(inventoryQty(locs, book, b.id, condition), inventoryQty(locs, book, a.id, condition))
    } else filtered.sortedWith { a, b -> compareValues(a.name.lowercase(), b.name.lowercase()) }
    // && binds tighter than ||: admins, or warehouse staff assigned to more than one warehouse.
    val canPick = isAdmin || isWh && st.myWarehouses().size > 1
    // Insertion order is kept so the sheet lists options in this order; its keys must cover every
    // value invCond can hold, as getValue reads it below.
    val condLabels = linkedMapOf("all" to "All conditions", "good" to "Good only", "damaged" to "Damaged", "expired" to "Expired")
    val asOf = vs("invAsOf", "today")
    // "lw" means the day before the current week starts, matching asOfDate.
    val asOfLabel = when (asOf) {
        "yday" -> "Yesterday"
        "cus" -> date?.let { Dates.dayLabel(it) } ?: "Custom"
        "lw" -> Dates.dayLabel(Dates.weekStart(today()).minusDays(1))
        else -> "Today"
    }
    val btns = listOf(
        FilterBtn(condLabels.getValue(condKey), condKey != "all", null) {
            optSheet("Condition", condLabels.map { (k, label) -> k to label }, condKey) { v -> st.setV("invCond" to v) }
        },
        FilterBtn("As of $asOfLabel", asOf != "today", "clock") {
            optSheet("Show stock as of", listOf(
                "today" to "Today",
                "yday" to "Yesterday",
                "lw" to "End of last week \u00b7 ${Dates.dayLabel(Dates.weekStart(today()).minusDays(1))}",
                "cus" to "Custom date\u2026",
            ), asOf) { v ->
                if (v == "cus") {
                    // A custom date reopens at the previous custom day, or a week back; only the
                    // first date of the range sheet is stored.
                    val d = date ?: today().minusDays(7)
                    rangeSheet("Show stock as of", "Closing balance at the end of the chosen day", d, d, true, "Show Stock") { a, _ ->
                        st.setV("invAsOf" to "cus", "invDate" to a.toString())
                    }
                } else st.setV("invAsOf" to v)
            }
        },
    )
    val rows = sorted.map { p ->
        val total = inventoryQty(locs, book, p.id, condition)
        val damaged = inventoryQty(locs, book, p.id, Condition.DAMAGED)
        val expired = inventoryQty(locs, book, p.id, Condition.EXPIRED)
        // Pills appear only under "All conditions", one per row, in priority order: no good stock,
        // then damaged, then expired. Example: 0 good and 3 damaged shows only "Out of stock".
        val pill = if (condKey == "all") when {
            inventoryQty(locs, book, p.id, Condition.GOOD) == 0L -> Pill("Out of stock", Tone.err)
            damaged > 0L -> Pill("${n(damaged)} damaged", Tone.err)
            expired > 0L -> Pill("${n(expired)} expired", Tone.warn)
            else -> null
        } else null
        // Under a damaged or expired filter the figure takes that condition's colour; a zero is
        // dimmed.
        val color = when {
            condition == Condition.DAMAGED -> C.err
            condition == Condition.EXPIRED -> C.warn
            total == 0L -> C.text3
            else -> C.text
        }
        // The product page is opened with the same location scope, including "ALL".
        InvRow(
            p.name,
            "${p.category} · ${p.unit.label}",
            pill,
            n(total),
            color,
        ) { st.push("product", "pid" to p.id, "loc" to loc) }
    }
    // Clears search, category and condition but keeps the as-of date and sort order; the separate
    // reset below clears condition and as-of only.
    val clearAll: () -> Unit = { st.setV("q" to "", "cat" to "All", "invCond" to "all") }
    val body = Body.Inventory(
        InventoryModel(
            single,
            if (canPick || !single) L(loc) else null,
            if (canPick) {
                {
                    // Warehouse staff switch their assigned warehouse; admins instead replace only
                    // the top route's loc argument, so the stack below and the back path stay the
                    // same.
                    if (isWh) locationSheet("Switch warehouse", st.myWarehouses(), myLoc(), "You are assigned to ${st.myWarehouses().size} warehouses") { picked -> st.switchWarehouse(picked) }
                    else locationSheet("Choose location", listOf("ALL") + data.warehouses() + data.shops(), loc) { picked ->
                        st.go(ui.stack.dropLast(1) + top.copy(a = top.a + ("loc" to picked)))
                    }
                }
            } else null,
            vs("q"),
            { v -> st.setV("q" to v) },
            if (vs("sort") == "qty") "Quantity" else "Name",
            { st.setV("sort" to if (vs("sort") == "qty") "name" else "qty") },
            cats.map { name -> Chip(name, cat == name) { st.setV("cat" to name) } },
            btns,
            if (condKey != "all" || asOf != "today") {
                { st.setV("invCond" to "all", "invAsOf" to "today") }
            } else null,
            when {
                // A past day takes priority over the condition note.
                date != null -> "Closing balance at the end of ${Dates.dayLabel(date)}. Movements after that day are not included."
                condition != Condition.GOOD -> "Showing only products with ${condition.label.lowercase()} stock. These units are kept out of available stock."
                else -> ""
            },
            "${sorted.size} products",
            if (condition == Condition.GOOD) if (date == null) "Available" else "Closing" else condition.label,
            rows,
            when {
                // The raw, untrimmed search text is quoted back.
                query.isNotEmpty() -> "No products match “${vs("q")}”"
                condition != Condition.GOOD -> "No ${condition.label.lowercase()} stock here"
                else -> "No products in this filter"
            },
            if (query.isNotEmpty()) "Check the spelling, or search by a shorter name." else "Try another filter.",
            clearAll,
        ),
    )
    // The subtitle is the location label.
    return Screen("Inventory", L(loc), appBar = !single, tabs = single, body = body)
}

/** One product's detail page: quantities by condition, a per-location breakdown and, for a single location, a movement ledger. */
fun S.productScreen(): Screen {
    // A missing pid falls back to an empty id.
    val id = top.arg("pid") ?: ""
    val loc = top.arg("loc") ?: myLoc()
    val p = P(id)
    val all = loc == "ALL"
    // Admins get every warehouse, vehicles and every shop for the breakdown; others get only their
    // own location.
    var locs = if (isAdmin) data.warehouses() + "TR" + data.shops() else listOf(loc)
    // Keeps the viewed location in the breakdown when it is not one of the listed ones.
    if (!all && loc !in locs) locs = locs + loc

    /** Total of [condition] for this product across the locations in scope except vehicles (or just [loc]). */
    fun total(condition: Condition) = if (all) locs.filter { it != "TR" }.sumOf { data.qty(it, id, condition) } else data.qty(loc, id, condition)

    val good = total(Condition.GOOD)
    val damaged = total(Condition.DAMAGED)
    val expired = total(Condition.EXPIRED)
    val held = total(Condition.HELD)
    // Good, Damaged and Expired are always shown; Held only when some exists.
    val quantities = buildList {
        add(Triple("Good", n(good), C.ok))
        add(Triple("Damaged", n(damaged), C.err))
        add(Triple("Expired", n(expired), C.warn))
        if (held > 0L) add(Triple("Held", n(held), C.text2))
    }
    // Rows show good stock, except vehicles, whose figure also adds damaged and expired units.
    // Example: 4 good and 1 damaged on vehicles shows 5; a shop with 4 good and 1 damaged shows 4
    // with "1 damaged · 0 expired".
    val locRows = locs.map { theirLoc: String ->
        val d = data.qty(theirLoc, id, Condition.DAMAGED)
        val e = data.qty(theirLoc, id, Condition.EXPIRED)
        Triple(
            L(theirLoc),
            when {
                theirLoc == "TR" -> "On vehicles"
                d > 0L || e > 0L -> "$d damaged · $e expired"
                else -> ""
            },
            n(data.qty(theirLoc, id, Condition.GOOD) + if (theirLoc == "TR") d + e else 0L),
        )
    }
    // Single location: ledger of good-stock movements, newest first, with a running balance.
    var ledger: List<LedgerRow>? = null
    var openingQty = 0L
    if (!all) {
        // The ledger walks back in time from the current good balance.
        openingQty = data.qty(loc, id, Condition.GOOD)
        // A document can add two entries: its movements at creation time and its received
        // movements at receipt time, each netted for this product, location and good condition.
        // Zero nets are dropped and only the 60 newest are kept.
        val entries = buildList {
            data.docs.forEach { d ->
                val outMovs = d.movements.filter { it.locationId == loc && it.productId == id && it.condition == Condition.GOOD }
                if (outMovs.isNotEmpty()) add(Triple(d, d.createdAt, outMovs.sumOf { it.delta }))
                d.receivedAt?.let { rx ->
                    val inMovs = d.receivedMovements.filter { m -> m.locationId == loc && m.productId == id && m.condition == Condition.GOOD }
                    if (inMovs.isNotEmpty()) add(Triple(d, rx, inMovs.sumOf { m -> m.delta }))
                }
            }
        }.filter { it.third != 0L }.sortedByDescending { it.second }.take(60)
        // Each row shows the balance after its movement, then the delta is undone. Example:
        // balance 50, newest +10 then -5 gives rows 50 and 40, and run ends at 45.
        var run = openingQty
        ledger = entries.map { (d, at, delta) ->
            val label = route(d)
            LedgerRow(
                label,
                sn(delta),
                if (delta < 0L) C.err else C.ok,
                d.id,
                Dates.relative(at),
                n(run),
            ) { st.push("txn", "id" to d.id) }.also { run -= delta }
        }
        // The opening figure is the balance before the oldest listed entry, which is not the true
        // start when more than 60 entries exist.
        openingQty = run
    }
    val body = Body.Product(
        ProductModel(
            L(loc),
            n(good),
            Fmt2.unitWord(p.unit, good),
            quantities,
            locRows,
            L(loc),
            ledger,
            n(openingQty),
        ),
    )
    // Titled by product; the subtitle shows category and location.
    return Screen(p.name, "${p.category} · ${L(loc)}", body = body)
}

/** The admin Inventory overview: condition totals, shortcuts and a stock card per location. */
fun S.adminInventoryScreen(): Screen {
    // Unlike the Inventory list, these totals include stock on vehicles.
    val locs = data.warehouses() + data.shops() + "TR"

    /** Sums one [condition] across [locs]. */
    fun total(condition: Condition) = locs.sumOf { data.sumLoc(it, condition) }

    /** A location card with its stock and its damaged and expired counts. */
    fun card(loc: String, label: String, onClick: () -> Unit) = B.LocCard(
        L(loc),
        label,
        n(data.sumLoc(loc)),
        n(data.sumLoc(loc, Condition.DAMAGED)),
        n(data.sumLoc(loc, Condition.EXPIRED)),
        onClick,
    )

    // Tapping the tally opens the condition drill-down.
    val blocks: List<B> = listOf(
        B.H1("Inventory"),
        B.Tally(
            listOf(
                B.TallyItem("Good", n(total(Condition.GOOD))),
                B.TallyItem("Damaged", n(total(Condition.DAMAGED)), C.err),
                B.TallyItem("Expired", n(total(Condition.EXPIRED)), C.warn),
            ),
        ) { st.push("cond") },
        B.Menu(
            listOf(
                MenuItem("box", "All locations", "Every product, every location", C.brand50, C.brandInk) { st.push("inventory", "loc" to "ALL") },
                MenuItem("alert", "Stock condition", "Where damaged and expired stock is") { st.push("cond") },
            ),
        ),
        B.Head("Warehouses"),
        B.LocCards(data.warehouses().map { wh -> card(wh, "Warehouse") { st.push("inventory", "loc" to wh) } }),
        B.Head("In transit & sales points"),
        B.LocCards(
            listOf(card("TR", "On vehicles") { st.push("transit") }) +
                data.shops().map { shop -> card(shop, "Sales point") { st.push("inventory", "loc" to shop) } },
        ),
    )
    // Shown as a tab without an app bar.
    return Screen(appBar = false, tabs = true, body = Body.Blocks(blocks))
}

/** The "Condition by location" drill-down: totals of damaged / expired / held stock per location, each row opening the matching Inventory or the transit list. */
fun S.conditionScreen(): Screen {
    val locs = data.warehouses() + "TR" + data.shops()
    // One item per location and condition (damaged, expired, held) with a positive count, grouped
    // by location in the order above.
    val menu = locs.flatMap { theirLoc: String ->
        listOf(Condition.DAMAGED, Condition.EXPIRED, Condition.HELD).mapNotNull { c ->
            val count = data.sumLoc(theirLoc, c)
            // Locations with none of a condition add no item.
            if (count <= 0L) return@mapNotNull null
            val t = when (c) {
                Condition.DAMAGED -> Tone.err
                Condition.EXPIRED -> Tone.warn
                else -> Tone.neutral
            }
            // Only expired uses the clock icon.
            val icon = if (c == Condition.EXPIRED) "clock" else "alert"
            // For example "3 damaged at" followed by the location label.
            val title = "${n(count)} ${c.label.lowercase()} at ${L(theirLoc)}"
            // The vehicles text takes priority over the held text.
            val sub = when {
                theirLoc == "TR" -> "Returns on the way"
                c == Condition.HELD -> "Extra units waiting for a decision"
                else -> "Tap to see products"
            }
            // Vehicles open the transit list; other locations replace the whole stack with
            // overview, condition and that location's Inventory, with the category preset to
            // "Needs attention", so Back returns here.
            MenuItem(icon, title, sub, t.bg, t.fg) {
                if (theirLoc == "TR") st.push("transit")
                else st.go(
                    listOf(Route("ainv"), Route("cond"), Route("inventory", mapOf("loc" to theirLoc))),
                    mapOf("cat" to "Needs attention"),
                )
            }
        }
    }
    // The same locations as the admin overview, so these totals match its tally.
    val tallies = listOf(
        B.TallyItem("Good", n(conditionTotal(locs, Condition.GOOD))),
        B.TallyItem("Damaged", n(conditionTotal(locs, Condition.DAMAGED)), C.err),
        B.TallyItem("Expired", n(conditionTotal(locs, Condition.EXPIRED)), C.warn),
    )
    // An empty menu means no location has damaged, expired or held stock.
    val blocks: List<B> = listOf(
        B.Tally(tallies),
        B.Note("Damaged and expired stock is kept apart from available stock, so it is never sent to shops or customers."),
        if (menu.isEmpty()) B.Empty("ok", "Nothing damaged or expired", "Everything in stock is in good condition.") else B.Menu(menu),
    )
    return Screen("Stock Condition", "All locations", body = Body.Blocks(blocks))
}

/** Sums one [condition] across [locs] for the Stock Condition totals. */
private fun S.conditionTotal(locs: List<String>, condition: Condition) =
    locs.sumOf { data.sumLoc(it, condition) }

/** Dispatched deliveries not yet received, optionally limited to those from or to one location. */
fun S.transitScreen(): Screen {
    val loc = top.arg("loc") // optional location filter
    // Non-admins only see deliveries touching their own location, even when a loc filter is given.
    val list = data.docs.filter {
        it.status == DocStatus.TRANSIT &&
            (loc == null || it.from == loc || it.to == loc) &&
            (isAdmin || it.from == myLoc() || it.to == myLoc())
    }
    val body = Body.Blocks(
        listOf(
            if (list.isEmpty()) B.Empty("truck", "Nothing in transit", "Dispatched deliveries appear here until they are received.")
            else B.Rows(null, list.map { doc -> txRow(doc) }),
        ),
    )
    // For example "All locations · 1 delivery"; the noun follows the count.
    return Screen(
        "In Transit",
        "${if (loc != null) "From or to ${L(loc)}" else "All locations"} · ${list.size}${if (list.size == 1) " delivery" else " deliveries"}",
        body = body,
    )
}

/** The warehouse-and-shop Incoming list: deliveries already dispatched to this location that still need receiving. */
fun S.incomingScreen(): Screen {
    val me = myLoc()
    // Only deliveries addressed to this location that are still in transit; tapping a row starts
    // receiving it.
    val list = data.docs.filter { it.to == me && it.status == DocStatus.TRANSIT }
    val body = Body.Blocks(
        listOf(
            if (list.isEmpty()) B.Empty(
                "truck",
                "No deliveries on the way",
                "When ${if (isShop) "a warehouse" else "a shop or warehouse"} dispatches stock to ${L(me)}, it will appear here.",
            )
            else B.TxList(
                list.map { doc ->
                    txRow(doc) { startReceiving(doc.id) }.copy(time = Dates.relative(doc.createdAt))
                },
            ),
        ),
    )
    // Shops get a longer title.
    return Screen(if (isShop) "Incoming Deliveries" else "Incoming", "To ${L(me)}", body = body)
}

/** A single [StockRequest] as a compact row for the Activity list (tapping opens its detail). */
fun S.reqRow(r: StockRequest): TxRow {
    // Any status other than OPEN is shown as fulfilled.
    val pill = if (r.status == RequestStatus.OPEN) Pill("Awaiting warehouse", Tone.info) else Pill("Fulfilled", Tone.ok)
    val route = "${L(r.fromId)} → ${L(r.toId)}"
    val units = tot(r.lines.map { it.productId to it.qty })
    // The second pill: open requests can be edited; otherwise requested and sent totals are
    // compared, and no linked transfer reads as full. Example: 10 requested, 7 sent shows "Sent 7
    // of 10". The last flag marks requests still in data.pendingIds.
    return TxRow(
        r.id,
        pill,
        route,
        units,
        "Stock request",
        if (r.status == RequestStatus.OPEN) Pill("Can edit", Tone.neutral)
        else requestSent(r)?.let { (req, sent) -> if (req == sent) Pill("Full quantity", Tone.ok) else Pill("Sent ${n(sent)} of ${n(req)}", Tone.warn) } ?: Pill("Full quantity", Tone.ok),
        Dates.relative(r.createdAt),
        r.id in data.pendingIds,
    ) { st.push("rqd", "id" to r.id) }
}

/** "requested" vs "sent" totals for [r], joined to its linked transfer (null if no transfer is linked or found). */
fun S.requestSent(r: StockRequest): Pair<Long, Long>? {
    val transferId = r.transferId ?: return null
    val doc = data.docById[transferId] ?: return null
    // Totals are summed over all lines regardless of product, so equal totals count as full even
    // if the products differ.
    return r.lines.sumOf { it.qty } to doc.lines.sumOf { it.qty }
}

/** The Activity list: documents, stock requests and discrepancies, filterable by tab, product, date window and (for Sales) category. */
fun S.activityScreen(): Screen {
    // Admins see every location; others only records touching their own.
    val loc = if (isAdmin) "ALL" else myLoc()
    val single = ui.stack.size == 1
    // With a specific location, a record missing both ends never matches.
    val matchesLoc = { from: String?, to: String? -> loc == "ALL" || from == loc || to == loc }
    // Only shops get the Requests tab, in second place.
    val filters = (if (isShop) listOf("All", "Requests") else listOf("All")) + listOf("Received", "Sent Out", "Returns", "Sales", "Discrepancies")
    // A stored tab missing from this user's list falls back to "All".
    val f = vs("actF", "All").takeIf { it in filters } ?: "All"
    val w = vs("actW", "any")
    val pid = vs("actP").takeIf { it.isNotEmpty() }
    val cat = vs("actCat").takeIf { it.isNotEmpty() }
    val product = pid?.let { P(it) }
    val thisWeek = Dates.weekStart(today())
    // Ranges are inclusive on both ends. An unparseable custom range gives null, which acts as
    // "Any time".
    val range: Pair<LocalDate, LocalDate>? = when (w) {
        "tw" -> thisWeek to today()
        "lw" -> thisWeek.minusDays(7) to thisWeek.minusDays(1)
        "home" -> homePeriod()
        "cus" -> runCatching { LocalDate.parse(vs("actFrom")) to LocalDate.parse(vs("actTo")) }.getOrNull()
        else -> null
    }
    /** True when no date window is chosen or the [iso] timestamp falls inside [range]. */
    fun inRange(iso: String): Boolean {
        if (range == null) return true
        val day = Dates.localDate(iso)
        // Inclusive: a record on either end day is kept.
        return !(day.isBefore(range.first) || day.isAfter(range.second))
    }

    /** Sums the quantity of the filtered product over [Doc.lines]. */
    fun Doc.productQty(): Long = lines.filter { it.productId == pid }.sumOf { it.qty }
    // Received needs the document out of transit: across all locations any receipt or delivery
    // type, else anything addressed here. Sent Out is always empty for "ALL". Sales checks the
    // category by enum name. Requests lists no documents.
    fun Doc.inFilter(): Boolean = when (f) {
        "Received" -> status != DocStatus.TRANSIT && (
            if (loc == "ALL") type == DocType.RECEIPT || type.isDelivery
            else to == loc
        )
        "Sent Out" -> loc != "ALL" && from == loc && type != DocType.ADJUSTMENT
        "Returns" -> type == DocType.RETURN || type == DocType.CUSTRET
        "Sales" -> type.isSale && (cat == null || saleCategory?.name == cat)
        "Requests" -> false
        else -> true
    }
    // The Discrepancies tab lists no documents; a product filter keeps only documents with a
    // positive quantity of it.
    val docs = if (f == "Discrepancies") emptyList() else data.docs.filter { matchesLoc(it.from, it.to) && it.inFilter() && (pid == null || it.productQty() > 0L) && inRange(it.createdAt) }
    // Request rows appear only for shops on All or Requests, and are placed before every document
    // row instead of being merged by date.
    val reqRows = if (isShop && (f == "All" || f == "Requests")) {
        data.requests.filter { r -> pid == null || r.lines.any { it.productId == pid } }
            .filter { inRange(it.createdAt) }
            .map { reqRow(it) }
    } else emptyList()
    val docRows = docs.map { doc ->
        val row = txRow(doc)
        // With a product filter, the quantity column shows only that product's amount.
        if (pid != null) row.copy(qty = qtyText(pid, doc.productQty()) + " of ${product!!.name}") else row
    }
    val rows = reqRows + docRows
    // Non-null only on the Discrepancies tab; the count and list below then use it in place of
    // rows.
    val issues = if (f == "Discrepancies") data.issues.filter { d ->
        (loc == "ALL" || d.locationId == loc || d.fromId == loc || d.toId == loc) &&
            (pid == null || d.productId == pid) &&
            inRange(d.raisedAt)
    } else null
    // The custom label is added only when the range parsed, else the button falls back to "Any
    // time".
    val windowLabels = linkedMapOf("any" to "Any time", "tw" to "This week", "lw" to "Last week", "home" to "Home period") +
        if (range != null) mapOf("cus" to Dates.range(range.first, range.second)) else emptyMap()
    val btns = buildList {
        add(FilterBtn(product?.name ?: "All products", pid != null, "box") {
            // The empty key stands for all products; the list covers every product, not just
            // active ones.
            st.sheet(SheetSpec.Opts("Product", "", listOf(SheetSpec.Opt("", "All products")) + data.products.map { SheetSpec.Opt(it.id, it.name) }, pid ?: "") { v: String ->
                st.setV("actP" to v)
                st.sheet(null)
            })
        })
        add(FilterBtn(windowLabels[w] ?: "Any time", w != "any", "clock") {
            optSheet("Date", listOf(
                "any" to "Any time",
                "tw" to "This week \u00b7 ${Dates.range(thisWeek, today())}",
                "lw" to "Last week \u00b7 ${Dates.range(thisWeek.minusDays(7), thisWeek.minusDays(1))}",
                "cus" to "Custom range\u2026",
            ), w) { k ->
                if (k == "cus") rangeSheet("Custom date range", "Show records between these dates", thisWeek.minusDays(7), thisWeek.minusDays(1)) { a, b ->
                    st.setV("actW" to "cus", "actFrom" to a.toString(), "actTo" to b.toString())
                } else st.setV("actW" to k)
            }
        })
        // The category button shows only on the Sales tab; actCat holds the enum name.
        if (f == "Sales") add(FilterBtn(cat?.let { SaleCategory.valueOf(it).label } ?: "All categories", cat != null, "naira") { saleCategorySheet(cat) })
    }
    // On the Discrepancies tab the count is of issues, not rows.
    val count = issues?.size ?: rows.size
    val summary = when {
        // Product total comes from documents only, so request rows add to the count but not the
        // quantity.
        pid != null && f != "Discrepancies" -> "$count ${if (count == 1) "record" else "records"} · ${qtyText(pid, docs.sumOf { it.productQty() })} of ${product!!.name}${if (range != null) " · ${Dates.range(range.first, range.second)}" else ""}"
        pid != null || w != "any" -> "$count ${if (count == 1) "record" else "records"}${if (range != null) " · ${Dates.range(range.first, range.second)}" else ""}"
        else -> ""
    }
    // Clears product, date window and sale category but keeps the chosen tab.
    val clearAll: () -> Unit = { st.setV("actP" to "", "actW" to "any", "actCat" to "") }
    val body = Body.Activity(
        ActivityModel(
            single,
            filters.map { name: String ->
                Chip(name, f == name) {
                    // Switching tabs keeps the other filters; a stored sale category is ignored
                    // outside Sales.
                    st.setV("actF" to name)
                }
            },
            btns,
            if (pid != null || w != "any" || cat != null) clearAll else null,
            summary,
            rows,
            issues?.map { discRow(it) },
            "Nothing here yet",
            if (pid == null && w == "any") "No ${f.lowercase()} records for ${L(loc)}." else "Nothing matches these filters. Try another product or date.",
        ),
    )
    // Like Inventory, a root screen is a tab without an app bar.
    return Screen("Activity", body = body, appBar = !single, tabs = single)
}

/** Picks a [SaleCategory] (or none) to narrow a Sales-filtered ledger; [current] is the key of the active category. */
private fun S.saleCategorySheet(current: String?) {
    // The empty key stores "" in actCat, which the Activity screen reads back as no category.
    val options = listOf("" to "All categories") + SaleCategory.entries.map { it.name to it.label }
    optSheet("Sale category", options, current ?: "") { v -> st.setV("actCat" to v) }
}
