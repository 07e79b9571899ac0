package com.elvazo.stock.rules

import com.elvazo.stock.api.CountLineInput
import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.ReceiveLine
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.LineChange
import com.elvazo.stock.model.Loc
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Outcome
import com.elvazo.stock.model.UploadLine

// ===========================================================================
//  StockRules — the engine, as pure functions.
//
//  Everything here is a function of plain data in and plain data out: a
//  Movement list, a StockView, an Issue.
// ===========================================================================
object StockRules {

    /** The one exit from the engine. Always the same shape. */
    fun fail(code: String, message: String, field: String? = null): Nothing =
        throw RuleException(code, message, field)

    // -----------------------------------------------------------------------
    // Input cleaning
    // -----------------------------------------------------------------------

    /** Validate and merge a raw pick-list into one line per product. */
    fun cleanLines(lines: List<LineInput>, field: String = "lines"): List<LineInput> {
        if (lines.isEmpty()) fail("VALIDATION", "Add at least one product with a quantity.", field)
        // Each raw line is checked before merging, so the field path points at the entry as it was
        // entered.
        lines.forEachIndexed { i, l ->
            if (l.qty <= 0) fail("VALIDATION", "Enter a quantity above zero.", "$field[$i].qty")
        }
        // Duplicates are summed and first-seen order is kept: A 2, B 1, A 3 gives A 5, B 1.
        return lines.groupBy { it.productId }
            .map { (pid, ls) -> LineInput(pid, ls.sumOf { it.qty }) }
    }

    // -----------------------------------------------------------------------
    // The invariant
    // -----------------------------------------------------------------------

    /**
     * For every balance a set of [movements] would touch, the result must not be
     * negative. The *net* per balance is checked, not each row, so only balances
     * that the batch lowers overall are compared with what is on hand.
     */
    fun check(view: StockView, names: Names, movements: List<Movement>) {
        // Rows for the same location, product and condition are summed first. For example, -5 and
        // +3 on one balance net to -2, which passes with 2 on hand.
        val netPer = movements
            .groupBy { Triple(it.locationId, it.productId, it.condition) }
            .mapValues { (_, ms) -> ms.sumOf { it.delta } }

        for ((key, delta) in netPer) {
            // A balance the batch raises or leaves unchanged is never compared, even if it is
            // already negative.
            if (delta >= 0) continue
            val have = view.qty(key.first, key.second, key.third)
            if (have + delta < 0) {
                val quality = if (key.third == Condition.GOOD) "" else " (" + key.third.label.lowercase() + ")"
                // Only the first failing balance is reported, and the message shows a negative
                // on-hand figure as zero.
                fail(
                    "INSUFFICIENT_STOCK",
                    "${names.product(key.second)}$quality would go below zero at ${names.location(key.first)}. " +
                        "Only ${have.coerceAtLeast(0)} there.",
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // Intake and movement
    // -----------------------------------------------------------------------

    /** Stock received at [location]. Always GOOD. */
    fun receipt(location: String, lines: List<LineInput>): List<Movement> =
        lines.map { Movement(location, it.productId, Condition.GOOD, it.qty) }

    /** From point to truck. */
    fun dispatch(from: String, lines: List<LineInput>, condition: Condition = Condition.GOOD): List<Movement> =
        lines.flatMap { l ->
            listOf(
                Movement(from, l.productId, condition, -l.qty),
                Movement("TR", l.productId, condition, +l.qty),
            )
        }

    /** Moves GOOD stock from [from] to [to]. */
    fun pickup(from: String, to: String, lines: List<LineInput>): List<Movement> =
        lines.flatMap { l ->
            listOf(
                Movement(from, l.productId, Condition.GOOD, -l.qty),
                Movement(to, l.productId, Condition.GOOD, +l.qty),
            )
        }

    /** A customer return, booked at [location] in the given [condition]. */
    fun customerReturn(location: String, condition: Condition, lines: List<LineInput>): List<Movement> =
        lines.map { Movement(location, it.productId, condition, +it.qty) }

    // -----------------------------------------------------------------------
    // Partial delivery
    // -----------------------------------------------------------------------

    /**
     * Book what a dispatched delivery actually brought.
     *
     * Every document line must be counted. What was received up to the expected
     * quantity comes off the truck and lands at the destination (split into GOOD
     * and DAMAGED when damage is allowed), anything above it is held, and a
     * variance is recorded per product.
     */
    fun receive(
        doc: Doc,
        input: List<ReceiveLine>,
        allowDamaged: Boolean,
    ): ReceiveResult {
        if (!doc.type.isDelivery) fail("INVALID_STATE", "${doc.id} is not a delivery.")

        val counted = input.groupBy { it.productId }
        for (line in doc.lines) {
            // The first uncounted document line fails the whole receipt. Counted products that are
            // not on the document are allowed.
            if (counted[line.productId] == null) fail("VALIDATION", "Count every product first.", "lines")
        }

        val movements = mutableListOf<Movement>()
        val variances = mutableListOf<LineVariance>()
        val destination = doc.to
        val isReturn = doc.type == DocType.RETURN

        // Products that were counted but are not on the document get an expected quantity of zero,
        // so everything received for them lands in HELD.
        val toCount = doc.lines.map { it.productId to it } +
            counted.keys.filterNot { id -> doc.lines.any { it.productId == id } }
                .map { it to DocLine(it, 0, Condition.GOOD) }

        // Worked case: expected 10 GOOD, received 12 with 3 damaged and damage allowed. That books
        // TR -10, destination GOOD 7, DAMAGED 3 and HELD 2, and the variance keeps 10, 12 and 3.
        for ((pid, line) in toCount) {
            // getValue cannot miss here. Every document line was checked above, and the other keys
            // come from counted itself.
            val counts = counted.getValue(pid)
            val received = counts.sumOf { it.received }
            // For a RETURN, or when damage is not allowed, reported damage is treated as zero
            // before the checks below run.
            val damaged = if (isReturn || !allowDamaged) 0L else counts.sumOf { it.damaged }
            // fail throws, so a bad line discards every movement gathered so far and nothing
            // half-built is returned.
            if (received < 0 || damaged < 0) fail("VALIDATION", "Quantities can't be negative.")
            if (damaged > received) fail("VALIDATION", "Damaged cannot be more than received.")

            val condition = line.condition
            // Up to the expected quantity comes off the truck.
            val taken = minOf(received, line.qty)
            if (taken > 0) {
                movements += Movement("TR", pid, condition, -taken)
                // A RETURN or a non-GOOD line lands in the line's own condition, with no damaged
                // split.
                if (isReturn || condition != Condition.GOOD) {
                    movements += Movement(destination, pid, condition, taken)
                } else {
                    // Damage only splits what comes off the truck, so at most taken units turn
                    // DAMAGED.
                    val bad = minOf(damaged, taken)
                    if (taken - bad > 0) movements += Movement(destination, pid, Condition.GOOD, taken - bad)
                    if (bad > 0) movements += Movement(destination, pid, Condition.DAMAGED, bad)
                }
            }

            // Anything received beyond the expected quantity is held.
            val extra = received - line.qty
            // On a line with zero expected, extra is the whole received count.
            if (extra > 0) movements += Movement(destination, pid, Condition.HELD, extra)

            // The variance keeps the damage actually used, which is zero when it was ignored
            // above.
            variances += LineVariance(pid, line.qty, received, damaged, condition)
        }
        return ReceiveResult(movements, variances)
    }

    /** Return stock to a supplier: a dispatch in the given condition. */
    fun returnDispatch(from: String, condition: Condition, lines: List<LineInput>): List<Movement> =
        dispatch(from, lines, condition)

    // -----------------------------------------------------------------------
    // Counting
    // -----------------------------------------------------------------------

    /**
     * Diff a count against the expected total. Produces the per-product results
     * and the movements that reclassify damaged and expired stock.
     */
    fun count(
        location: String,
        input: List<CountLineInput>,
        expectedTotal: (String) -> Long,
        view: StockView,
    ): CountResult {
        // An empty count is rejected. Products that are not listed are left untouched.
        if (input.isEmpty()) fail("VALIDATION", "Count at least one product.", "lines")

        val lines = mutableListOf<CountLineResult>()
        val moves = mutableListOf<Movement>()

        for ((pid, rawLines) in input.groupBy { it.productId }) {
            // Signs are checked on the merged totals per product, not on each entry.
            val counted = rawLines.sumOf { it.counted }
            val damaged = rawLines.sumOf { it.damaged }
            val expired = rawLines.sumOf { it.expired }
            if (counted < 0 || damaged < 0 || expired < 0) fail("VALIDATION", "Quantities can't be negative.")
            if (damaged + expired > counted) {
                fail("VALIDATION", "Damaged and expired can't be more than the count.")
            }

            // Damaged first, then expired, each limited by what GOOD stock remains.
            var sellable = view.qty(location, pid, Condition.GOOD)
            // Damaged is served before expired from the same GOOD pool. With GOOD 5, damaged 3 and
            // expired 4, this moves 3 to DAMAGED and 2 to EXPIRED.
            for ((condition, qty) in listOf(Condition.DAMAGED to damaged, Condition.EXPIRED to expired)) {
                // Units beyond what GOOD still holds are not moved, but they still appear in the
                // line result.
                val use = minOf(qty, sellable)
                if (use > 0) {
                    moves += Movement(location, pid, Condition.GOOD, -use)
                    moves += Movement(location, pid, condition, use)
                    sellable -= use
                }
            }

            // expected comes from the caller's callback, not from the view. Notes are joined with
            // spaces and only their ends are trimmed.
            lines += CountLineResult(
                productId = pid,
                expected = expectedTotal(pid),
                counted = counted,
                damaged = damaged,
                expired = expired,
                note = rawLines.joinToString(" ") { it.note }.trim(),
            )
        }
        return CountResult(lines, moves)
    }

    // -----------------------------------------------------------------------
    // Sales
    // -----------------------------------------------------------------------

    /**
     * Draw a sales CSV against the shop's GOOD column. Quantities above what is
     * on hand are reported per product.
     */
    fun salesApply(location: String, lines: List<UploadLine>, view: StockView): SalesApplyResult {
        val moves = mutableListOf<Movement>()
        val over = mutableMapOf<String, Long>()
        val resolved = mutableListOf<UploadLine>()
        val drawn = mutableMapOf<String, Long>()

        for (line in lines) {
            // A negative GOOD balance counts as zero, so a sale never draws it further down. What
            // earlier lines of the same product drew is no longer on hand.
            val onHand = (view.qty(location, line.productId, Condition.GOOD) - (drawn[line.productId] ?: 0L)).coerceAtLeast(0L)
            // With onHand 4 and qty 6, this draws 4 and reports 2 over.
            val taken = minOf(line.qty, onHand)
            if (taken > 0) moves += Movement(location, line.productId, Condition.GOOD, -taken)
            drawn[line.productId] = (drawn[line.productId] ?: 0L) + taken
            if (line.qty > onHand) over[line.productId] = (over[line.productId] ?: 0L) + line.qty - onHand
            // Each line records the on-hand figure it was compared with.
            resolved += line.copy(before = onHand)
        }
        return SalesApplyResult(moves, resolved, over)
    }

    // -----------------------------------------------------------------------
    // Receipt edits
    // -----------------------------------------------------------------------

    /**
     * Amend a manufacturer receipt. Only the delta is booked: entering a full
     * count would add the whole shipment a second time.
     */
    fun receiptEdit(doc: Doc, newLines: List<LineInput>): Pair<List<Movement>, List<LineChange>> {
        if (doc.type != DocType.RECEIPT) fail("INVALID_STATE", "Only manufacturer receipts can be edited.")
        // Quantities are merged per product, and the sign check runs on the merged totals.
        val target = newLines.groupBy { it.productId }.mapValues { (_, ls) -> ls.sumOf { it.qty } }
        if (target.values.any { it < 0 }) fail("VALIDATION", "Quantities can't be negative.")

        // Products left out of newLines keep their old quantity, and products that are not on the
        // document are ignored.
        val changed = doc.lines.mapNotNull { line ->
            val to = target[line.productId] ?: line.qty
            if (to == line.qty) null else LineChange(line.productId, line.qty, to)
        }
        // Resubmitting the same quantities is rejected instead of booking nothing.
        if (changed.isEmpty()) fail("VALIDATION", "Change at least one quantity.")

        // Only the difference is booked at doc.to: a line of 10 edited to 7 books -3 GOOD.
        val moves = changed.map { Movement(doc.to, it.productId, Condition.GOOD, it.to - it.from) }
        return moves to changed
    }

    // -----------------------------------------------------------------------
    // Resolving issues
    // -----------------------------------------------------------------------

    fun allowedOutcomes(issue: Issue): List<Outcome> = when (issue.kind) {
        IssueKind.DELIVERY -> if (issue.over) {
            listOf(Outcome.SENDER_SENT_EXTRA, Outcome.ACCEPTED, Outcome.COUNT_ERROR, Outcome.RETURN_TO_SENDER)
        } else {
            listOf(
                Outcome.ERROR, Outcome.PRODUCT_REPLACED, Outcome.PRODUCT_FOUND,
                Outcome.THEFT, Outcome.PAID_FOR, Outcome.WRITTEN_OFF,
            )
        }
        IssueKind.COUNT -> if (issue.over) {
            listOf(Outcome.ACCEPTED, Outcome.COUNT_ERROR)
        } else {
            listOf(
                Outcome.ERROR, Outcome.PRODUCT_REPLACED, Outcome.PRODUCT_FOUND,
                Outcome.THEFT, Outcome.PAID_FOR, Outcome.WRITTEN_OFF,
            )
        }
        IssueKind.SALES -> listOf(Outcome.PREORDER, Outcome.ERROR, Outcome.ACCEPTED)
        IssueKind.DAMAGE, IssueKind.EXPIRED -> listOf(
            Outcome.RESTORED, Outcome.REPLACED_BY_MANUFACTURER, Outcome.PAID_FOR, Outcome.WRITTEN_OFF,
        )
        IssueKind.FOUND -> listOf(Outcome.ACCEPTED, Outcome.COUNT_ERROR)
    }

    /**
     * Where an issue's stock lives. For a delivery issue that is the destination
     * when there is one; otherwise the issue's own location.
     */
    fun placeOf(issue: Issue): String =
        if (issue.kind == IssueKind.DELIVERY) issue.toId ?: issue.locationId else issue.locationId

    /** Whether `outcome` is charged as a sale: a charge outcome at a place that is not a shop. */
    fun chargesSale(issue: Issue, outcome: Outcome, isShop: (String) -> Boolean): Boolean =
        outcome.isCharge && !isShop(placeOf(issue))

    /** Compute the stock effect of [outcome] against a live [StockView]. */
    fun resolve(
        issue: Issue,
        outcome: Outcome,
        qty: Long,
        foundLocation: String?,
        foundCondition: Condition?,
        view: StockView,
        isShop: (String) -> Boolean,
    ): ResolutionPlan {
        // Only the outcomes that allowedOutcomes lists for the issue's kind and direction are
        // accepted.
        if (outcome !in allowedOutcomes(issue)) {
            fail("VALIDATION", "${outcome.label} doesn't apply to this issue.", "outcome")
        }
        // qty must be between 1 and issue.outstanding inclusive.
        if (qty <= 0 || qty > issue.outstanding) {
            fail("VALIDATION", "Enter a quantity up to ${issue.outstanding}.", "qty")
        }

        val pid = issue.productId
        val loc = issue.locationId
        return when (issue.kind) {

            IssueKind.DELIVERY -> when {
                // Received more than the truck carried: the extra sits in HELD.
                issue.over -> when (outcome) {
                    // The sender's GOOD is lowered by the same qty, and no row adds it back
                    // anywhere.
                    Outcome.SENDER_SENT_EXTRA -> {
                        // The extra is released to GOOD and taken off the sender.
                        val src = issue.fromId
                            ?: fail("VALIDATION", "This delivery has no sending location.", "outcome")
                        // A virtual location counts as having no sender.
                        if (src in Loc.virtual) fail("VALIDATION", "This delivery has no sending location.", "outcome")
                        ResolutionPlan(
                            adjustment = listOf(
                                Movement(loc, pid, Condition.HELD, -qty),
                                Movement(loc, pid, Condition.GOOD, +qty),
                                Movement(src, pid, Condition.GOOD, -qty),
                            ),
                        )
                    }
                    // COUNT_ERROR drops the HELD units with nothing in return. Every other over
                    // outcome releases HELD into GOOD at loc.
                    Outcome.COUNT_ERROR -> ResolutionPlan(
                        adjustment = listOf(Movement(loc, pid, Condition.HELD, -qty)),
                    )
                    else -> ResolutionPlan(
                        adjustment = listOf(
                            Movement(loc, pid, Condition.HELD, -qty),
                            Movement(loc, pid, Condition.GOOD, +qty),
                        ),
                    )
                }

                // Fewer received than sent: the difference is still on the truck.
                else -> {
                    val cond = issue.condition
                    // Falls back to the issue's location when no destination is set, the same way
                    // placeOf does.
                    val against = issue.toId ?: loc
                    fun found() =
                        foundPlan(pid, qty, "TR", cond, foundLocation, foundCondition)
                    when (outcome) {
                        // Both outcomes move the shortfall from the truck to the destination in
                        // the issue's condition.
                        Outcome.ERROR, Outcome.PRODUCT_REPLACED ->
                            ResolutionPlan(
                                adjustment = listOf(
                                    Movement("TR", pid, cond, -qty),
                                    Movement(against, pid, cond, +qty),
                                ),
                            )

                        // Found stock comes off the truck and goes to the chosen location as GOOD
                        // or DAMAGED.
                        Outcome.PRODUCT_FOUND -> found()

                        else -> when {
                            // At a shop the stock is moved in as GOOD.
                            isShop(against) ->
                                ResolutionPlan(
                                    adjustment = listOf(
                                        Movement("TR", pid, cond, -qty),
                                        Movement(against, pid, Condition.GOOD, +qty),
                                    ),
                                )

                            // Elsewhere it is taken off the truck.
                            else -> ResolutionPlan(
                                charge = listOf(Movement("TR", pid, cond, -qty)),
                                chargeFrom = "TR",
                            )
                        }
                    }
                }
            }

            IssueKind.COUNT -> when {
                // Counted more than expected.
                issue.over -> when (outcome) {
                    // Only ACCEPTED adds the surplus, as GOOD at the counted location. COUNT_ERROR
                    // changes nothing.
                    Outcome.ACCEPTED -> ResolutionPlan(
                        adjustment = listOf(Movement(loc, pid, Condition.GOOD, +qty)),
                    )
                    else -> ResolutionPlan() // touch nothing
                }

                // Counted fewer than expected.
                else -> when (outcome) {
                    // Only loss outcomes touch stock. ERROR, PRODUCT_REPLACED and PRODUCT_FOUND
                    // leave balances as they are.
                    Outcome.THEFT, Outcome.PAID_FOR, Outcome.WRITTEN_OFF -> {
                        if (isShop(loc)) {
                            // Non-GOOD takes are mirrored back into GOOD, so the loss
                            // is booked against GOOD.
                            ResolutionPlan(adjustment = asGood(takeAnyCondition(loc, pid, qty, view)))
                        } else {
                            // Away from a shop the draw can reach EXPIRED, DAMAGED and HELD, and
                            // it can push GOOD below zero.
                            ResolutionPlan(charge = takeAnyCondition(loc, pid, qty, view), chargeFrom = loc)
                        }
                    }
                    else -> ResolutionPlan()
                }
            }

            IssueKind.SALES -> when (outcome) {
                Outcome.PREORDER -> {
                    // With qty 5 and GOOD 3, 3 are drawn into the backorder and owed is 2.
                    // A negative GOOD counts as zero.
                    val inHand = minOf(qty, view.qty(loc, pid, Condition.GOOD).coerceAtLeast(0))
                    ResolutionPlan(
                        supply = if (inHand > 0) {
                            listOf(Movement(loc, pid, Condition.GOOD, -inHand))
                        } else {
                            emptyList()
                        },
                        owed = qty - inHand,
                    )
                }
                else -> ResolutionPlan() // ERROR / ACCEPTED: the CSV stands
            }

            IssueKind.DAMAGE, IssueKind.EXPIRED -> {
                val src = if (issue.kind == IssueKind.EXPIRED) Condition.EXPIRED else Condition.DAMAGED
                // A charged outcome away from a shop takes the stock; anything else
                // moves it back to GOOD.
                if (outcome.isCharge && !isShop(loc)) {
                    // This is the chargesSale test, since placeOf equals locationId for every kind
                    // but DELIVERY.
                    ResolutionPlan(
                        charge = listOf(Movement(loc, pid, src, -qty)),
                        chargeFrom = loc,
                    )
                } else {
                    ResolutionPlan(
                        adjustment = listOf(
                            Movement(loc, pid, src, -qty),
                            Movement(loc, pid, Condition.GOOD, +qty),
                        ),
                    )
                }
            }

            IssueKind.FOUND -> when (outcome) {
                Outcome.ACCEPTED -> {
                    // Unlike foundPlan, any condition is accepted and foundLocation is not used.
                    // No source row is booked; the units are simply added at the issue's location.
                    val condition = foundCondition ?: Condition.GOOD
                    ResolutionPlan(
                        adjustment = listOf(Movement(loc, pid, condition, +qty)),
                        newDamage = if (condition == Condition.DAMAGED) qty else 0,
                        damageLocation = loc,
                    )
                }
                else -> ResolutionPlan()
            }
        }
    }

    /** Move found stock from [from] to where it was found, as GOOD or DAMAGED. */
    private fun foundPlan(
        pid: String,
        qty: Long,
        from: String,
        fromCondition: Condition,
        location: String?,
        condition: Condition?,
    ): ResolutionPlan {
        // A location is required. The condition defaults to GOOD, and only GOOD or DAMAGED are
        // allowed.
        val at = location ?: fail("VALIDATION", "Choose where the stock was found.", "location_id")
        val cond = condition ?: Condition.GOOD
        if (cond != Condition.GOOD && cond != Condition.DAMAGED) {
            fail("VALIDATION", "Found stock is either good or damaged.", "condition")
        }
        return ResolutionPlan(
            adjustment = listOf(
                Movement(from, pid, fromCondition, -qty),
                Movement(at, pid, cond, +qty),
            ),
            newDamage = if (cond == Condition.DAMAGED) qty else 0,
            damageLocation = at,
        )
    }

    /**
     * GOOD rows are dropped, and each non-GOOD row is kept and paired with an equal rise in GOOD.
     * For example, takes of GOOD -2 and EXPIRED -2 become EXPIRED -2 and GOOD +2.
     */
    private fun asGood(taken: List<Movement>): List<Movement> =
        taken.filter { it.condition != Condition.GOOD }
            .flatMap { m -> listOf(m, m.copy(condition = Condition.GOOD, delta = -m.delta)) }

    /**
     * Draw from anywhere a balance exists, GOOD first. An expired or damaged unit
     * is still physically the one that is missing.
     */
    private fun takeAnyCondition(loc: String, pid: String, qty: Long, view: StockView): List<Movement> {
        val moves = mutableListOf<Movement>()
        // Example: qty 5 with GOOD 2 and EXPIRED 1 gives GOOD -2, EXPIRED -1, then GOOD -2 again
        // for the remainder. GOOD can therefore appear twice.
        var left = qty
        // The order is fixed as GOOD, EXPIRED, DAMAGED, HELD, and negative balances count as zero.
        for (c in listOf(Condition.GOOD, Condition.EXPIRED, Condition.DAMAGED, Condition.HELD)) {
            if (left == 0L) break
            val take = minOf(left, view.qty(loc, pid, c).coerceAtLeast(0L))
            if (take > 0) {
                moves += Movement(loc, pid, c, -take)
                left -= take
            }
        }
        // Anything still unaccounted for is drawn from GOOD, even below zero.
        if (left > 0) moves += Movement(loc, pid, Condition.GOOD, -left)
        return moves
    }

    /** Reversal is arithmetic: every row of an event, negated. */
    fun reverse(movements: List<Movement>): List<Movement> =
        movements.map { it.copy(delta = -it.delta) }
}
