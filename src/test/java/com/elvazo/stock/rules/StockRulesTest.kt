/*
 * Checks StockRules' movement plans with small traced cases: receipts and dispatches, receiving a
 * transfer against its lines, counts, applying sales, resolving delivery and count issues, and the
 * final check that refuses a movement set that would take a balance below zero. A plan is a list
 * of Movement by location, product, condition and signed quantity, with "TR" the location dispatch
 * moves goods into and receive takes them from. StockBook supplies the current balances, and
 * RuleException carries the code each refusal asserts.
 */
package com.elvazo.stock.rules

import com.elvazo.stock.api.CountLineInput
import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.ReceiveLine
import com.elvazo.stock.model.Balance
import com.elvazo.stock.model.Condition.DAMAGED
import com.elvazo.stock.model.Condition.EXPIRED
import com.elvazo.stock.model.Condition.GOOD
import com.elvazo.stock.model.Condition.HELD
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Outcome
import com.elvazo.stock.model.UploadLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StockRulesTest {
    /**
     * Fixed names, so refusal messages can be compared as whole strings.
     */
    private val names = object : Names {
        override fun product(id: String) = "Cola"
        override fun location(id: String) = "Main warehouse"
    }

    /**
     * Passes only when block throws a RuleException with this code, and returns it so its message
     * can be checked.
     */
    private fun fails(code: String, block: () -> Unit): RuleException {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected RuleException $code, got $e", e is RuleException && e.code == code)
        return e as RuleException
    }

    private fun issue(kind: IssueKind, qty: Long, over: Boolean = false) = Issue(
        id = "I1", kind = kind, status = IssueStatus.OPEN, locationId = "S1", fromId = "W1", toId = "S1",
        productId = "p1", qty = qty, over = over, raisedAt = "2026-06-01T10:00:00Z", raisedBy = "u",
    )

    @Test fun receiptAndDispatch() {
        assertEquals(listOf(Movement("W1", "p1", GOOD, 5)), StockRules.receipt("W1", listOf(LineInput("p1", 5))))
        // Leaving W1 and entering TR in equal and opposite amounts, in the given condition.
        assertEquals(
            listOf(Movement("W1", "p1", DAMAGED, -3), Movement("TR", "p1", DAMAGED, 3)),
            StockRules.dispatch("W1", listOf(LineInput("p1", 3)), DAMAGED),
        )
    }

    @Test fun receiveShortExtraAndUnlistedLines() {
        val doc = Doc(
            id = "T1", type = DocType.TRANSFER, status = DocStatus.TRANSIT, from = "W1", to = "S1",
            createdAt = "2026-06-01T10:00:00Z", createdBy = "u",
            lines = listOf(DocLine("p1", 10), DocLine("p2", 4)),
        )
        // p1: 8 of 10 arrive, 1 damaged; p2: 6 of 4 arrive; p3 is not on the document.
        val r = StockRules.receive(
            doc, listOf(ReceiveLine("p1", 8, 1), ReceiveLine("p2", 6), ReceiveLine("p3", 1)), allowDamaged = true,
        )
        // The truck gives up at most the listed quantity: 8 for p1, 4 for p2. p1's 8 arrive as 7
        // GOOD and 1 DAMAGED; p2's 2 beyond the listed 4, and the unlisted p3, go to HELD.
        assertEquals(
            listOf(
                Movement("TR", "p1", GOOD, -8), Movement("S1", "p1", GOOD, 7), Movement("S1", "p1", DAMAGED, 1),
                Movement("TR", "p2", GOOD, -4), Movement("S1", "p2", GOOD, 4), Movement("S1", "p2", HELD, 2),
                Movement("S1", "p3", HELD, 1),
            ),
            r.movements,
        )
        // short is listed minus arrived when fewer arrive: 10 - 8 = 2.
        assertEquals(listOf(2L, 0L, 0L), r.lines.map { it.short })
        // extra is what arrived beyond the listed quantity, or the whole quantity of an unlisted
        // line.
        assertEquals(listOf(0L, 2L, 1L), r.lines.map { it.extra })
        assertTrue(r.hasVariance && r.hasDamage)
        // Every document line must be counted.
        fails("VALIDATION") { StockRules.receive(doc, listOf(ReceiveLine("p1", 10)), true) }
    }

    @Test fun countMovesDamagedThenExpiredOutOfGood() {
        val book = StockBook(listOf(Balance("S1", "p1", GOOD, 5)))
        val r = StockRules.count(
            "S1",
            listOf(CountLineInput("p1", 5, damaged = 3, note = "shelf"), CountLineInput("p1", 4, expired = 4, note = "back")),
            { 10L }, book,
        )
        // 3 damaged, then only 2 of the 4 expired fit in the 5 GOOD.
        assertEquals(
            listOf(
                Movement("S1", "p1", GOOD, -3), Movement("S1", "p1", DAMAGED, 3),
                Movement("S1", "p1", GOOD, -2), Movement("S1", "p1", EXPIRED, 2),
            ),
            r.movements,
        )
        // The two p1 lines merge: counted 5 + 4 = 9 against the 10 the lambda returns, damaged 3
        // and expired 4 as entered, and the notes joined with a space.
        assertEquals(listOf(CountLineResult("p1", 10, 9, 3, 4, "shelf back")), r.lines)
        // 9 counted - 10 expected.
        assertEquals(-1L, r.lines[0].variance)
        // A line counting 2 with the further figures 2 and 1 is refused.
        fails("VALIDATION") { StockRules.count("S1", listOf(CountLineInput("p1", 2, 2, 1)), { 0L }, book) }
    }

    @Test fun salesApplyDrawsAProductOnceAcrossItsLines() {
        val book = StockBook(listOf(Balance("S1", "p1", GOOD, 4)))
        // The book is drawn down between lines, so the second line finds only 1 left.
        val r = StockRules.salesApply("S1", listOf(UploadLine("p1", 3), UploadLine("p1", 3)), book)
        // 3 then the last 1 are drawn, and the other 2 are sold beyond stock.
        assertEquals(listOf(Movement("S1", "p1", GOOD, -3), Movement("S1", "p1", GOOD, -1)), r.movements)
        assertEquals(mapOf("p1" to 2L), r.excess)
    }

    @Test fun resolveDeliveryShort() {
        val short = issue(IssueKind.DELIVERY, qty = 3)
        val book = StockBook()
        // 2 of the 3 short units are found and go off the truck into W1 as DAMAGED, reported as
        // new damage there.
        val found = StockRules.resolve(short, Outcome.PRODUCT_FOUND, 2, "W1", DAMAGED, book) { false }
        assertEquals(listOf(Movement("TR", "p1", GOOD, -2), Movement("W1", "p1", DAMAGED, 2)), found.adjustment)
        assertEquals(2L, found.newDamage)
        assertEquals("W1", found.damageLocation)
        // A loss away from a shop is charged off the truck; at a shop it lands as GOOD.
        val theft = StockRules.resolve(short, Outcome.THEFT, 3, null, null, book) { false }
        assertEquals(ResolutionPlan(charge = listOf(Movement("TR", "p1", GOOD, -3)), chargeFrom = "TR"), theft)
        // With the predicate true for S1, the units move from the truck into S1 and nothing is
        // charged.
        val atShop = StockRules.resolve(short, Outcome.THEFT, 3, null, null, book) { it == "S1" }
        assertEquals(listOf(Movement("TR", "p1", GOOD, -3), Movement("S1", "p1", GOOD, 3)), atShop.adjustment)
        assertTrue(atShop.charge.isEmpty())
        // 4 exceeds the issue's 3 units.
        fails("VALIDATION") { StockRules.resolve(short, Outcome.THEFT, 4, null, null, book) { false } }
        // ACCEPTED is refused for this delivery shortage.
        fails("VALIDATION") { StockRules.resolve(short, Outcome.ACCEPTED, 1, null, null, book) { false } }
    }

    @Test fun resolveCountShort() {
        val short = issue(IssueKind.COUNT, qty = 5)
        val book = StockBook(listOf(Balance("S1", "p1", GOOD, 2), Balance("S1", "p1", EXPIRED, 1)))
        // GOOD 2, then EXPIRED 1, then the remaining 2 from GOOD below zero.
        val off = StockRules.resolve(short, Outcome.WRITTEN_OFF, 5, null, null, book) { false }
        assertEquals(
            listOf(Movement("S1", "p1", GOOD, -2), Movement("S1", "p1", EXPIRED, -1), Movement("S1", "p1", GOOD, -2)),
            off.charge,
        )
        // The charge comes from the issue's location.
        assertEquals("S1", off.chargeFrom)
        // At a shop only the expired unit is turned back into GOOD.
        val shop = StockRules.resolve(short, Outcome.WRITTEN_OFF, 5, null, null, book) { true }
        assertEquals(ResolutionPlan(adjustment = listOf(Movement("S1", "p1", EXPIRED, -1), Movement("S1", "p1", GOOD, 1))), shop)
        // ERROR changes no stock.
        assertEquals(ResolutionPlan(), StockRules.resolve(short, Outcome.ERROR, 5, null, null, book) { false })
    }

    @Test fun checkRefusesAMoveBelowZero() {
        val book = StockBook(listOf(Balance("W1", "p1", GOOD, 3), Balance("W1", "p1", DAMAGED, 1)))
        // Net -2 with 3 on hand passes.
        StockRules.check(book, names, listOf(Movement("W1", "p1", GOOD, -5), Movement("W1", "p1", GOOD, 3)))
        // -4 with 3 on hand is refused; the message names the product and the location through
        // names.
        val e = fails("INSUFFICIENT_STOCK") { StockRules.check(book, names, listOf(Movement("W1", "p1", GOOD, -4))) }
        assertEquals("Cola would go below zero at Main warehouse. Only 3 there.", e.message)
        // Balances are checked per condition: DAMAGED has only 1, whatever GOOD holds.
        val d = fails("INSUFFICIENT_STOCK") { StockRules.check(book, names, listOf(Movement("W1", "p1", DAMAGED, -2))) }
        assertEquals("Cola (damaged) would go below zero at Main warehouse. Only 1 there.", d.message)
    }
}
