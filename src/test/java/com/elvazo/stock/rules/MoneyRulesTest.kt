/*
 * Checks the money rules with worked figures: FinanceRules turns sales and a finance record's
 * figures into expected cash, a difference and the outcomes allowed for it, and SalesMoney.build
 * folds documents, uploads, finance records and credit sales for one location over a week into
 * totals, daily rows, category and product breakdowns, owed credit, gaps, expenses, repayments,
 * days without sales and uploads still in review. The helpers fill fixed values for the fields no
 * assertion reads.
 */
package com.elvazo.stock.rules

import com.elvazo.stock.api.CategorySales
import com.elvazo.stock.api.ExpenseLine
import com.elvazo.stock.api.GapOutcome
import com.elvazo.stock.api.MoneyFigures
import com.elvazo.stock.api.ProductSales
import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.model.CreditPayment
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.FinanceFigures
import com.elvazo.stock.model.FinanceOutcome.CASHIER_PAYS
import com.elvazo.stock.model.FinanceOutcome.COUNTING_ERROR
import com.elvazo.stock.model.FinanceOutcome.KEPT
import com.elvazo.stock.model.FinanceOutcome.WRITTEN_OFF
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.PaymentMethod
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.UploadStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class MoneyRulesTest {
    @Test fun financeExpectedCashAndOutcomes() {
        val f = FinanceFigures(30_000, 20_000, 10_000, 5_000, 2_500, cashAtHand = 30_000)
        // 100 000 - (30 000 + 20 000 + 10 000 + 5 000 + 2 500)
        assertEquals(32_500L, FinanceRules.expectedCash(100_000, f))
        // 30 000 counted minus 32 500 expected leaves 2 500 short.
        assertEquals(-2_500L, FinanceRules.difference(100_000, f))
        // A shortfall offers three outcomes; a surplus, even of 1, offers two.
        assertEquals(listOf(COUNTING_ERROR, CASHIER_PAYS, WRITTEN_OFF), FinanceRules.outcomes(-2_500))
        assertEquals(listOf(COUNTING_ERROR, KEPT), FinanceRules.outcomes(1))
    }

    private fun doc(id: String, type: DocType, createdAt: String, lines: List<DocLine>, amount: Long?, status: DocStatus = DocStatus.COMPLETED,
                    uploadId: String? = null, category: SaleCategory? = null) =
        Doc(id, type, status, "S1", "CU", createdAt, "u", lines = lines, amount = amount, uploadId = uploadId, saleCategory = category)

    private fun upload(id: String, status: UploadStatus, from: String, to: String) = SalesUpload(
        id = id, locationId = "S1", fileName = "f.csv", periodFrom = from, periodTo = to, status = status,
        uploadedAt = "2026-06-09T08:00:00Z", uploadedBy = "u", lines = emptyList(), skipped = emptyList(),
    )

    @Test fun salesMoneyBuild() {
        val sales = listOf(
            // Dated by its upload's period end (2 Jun), not its creation day.
            doc("d1", DocType.SALES, "2026-06-09T10:00:00Z", listOf(DocLine("p1", 2)), 5_000, uploadId = "u1"),
            // 23:30 UTC is 4 Jun in Lagos.
            doc("d2", DocType.CUSTOMER, "2026-06-03T23:30:00Z",
                listOf(DocLine("p1", 1, amount = 3_000), DocLine("p2", 4, amount = 8_000)), 11_000),
            doc("d3", DocType.CHARGE, "2026-06-05T09:00:00Z", listOf(DocLine("p2", 1)), 900, DocStatus.VOIDED),
            doc("d4", DocType.CUSTRET, "2026-06-05T09:00:00Z", listOf(DocLine("p2", 1)), 700),
            doc("d5", DocType.CHARGE, "2026-06-05T09:00:00Z", listOf(DocLine("p2", 1)), null, category = SaleCategory.THEFT),
        )
        val uploads = listOf(
            upload("u1", UploadStatus.APPLIED, "2026-06-01", "2026-06-02"),
            upload("u2", UploadStatus.REVIEW, "2026-05-30", "2026-05-31"),
            upload("u3", UploadStatus.REVIEW, "2026-06-07", "2026-06-08"),
        )
        val record = FinanceRecord(
            "r1", "S1", listOf("u1"), "2026-06-01", "2026-06-02", 5_000, FinanceStatus.DISCREPANCY, "2026-06-03T08:00:00Z",
            FinanceFigures(cashDeposit = 3_000, expenses = 500, expenseNote = "fuel", cashAtHand = 1_000),
            expectedCash = 1_500, difference = -500,
        )
        val credit = CreditSale(
            "c1", "S1", date = "2026-06-02", amount = 4_000, createdAt = "2026-06-02T09:00:00Z", createdBy = "u",
            payments = listOf(
                CreditPayment("pay1", "2026-06-05T10:00:00Z", 1_500, PaymentMethod.CASH, "u"),
                CreditPayment("pay2", "2026-06-09T10:00:00Z", 1_000, PaymentMethod.POS, "u"),
            ),
        )
        // The range is 1 to 7 Jun by day. Sales 16 000 = 5 000 (d1) + 11 000 (d2): the voided d3
        // and the CUSTRET d4 add nothing, and d5, which has no amount, counts once in
        // salesNoAmount. Only pay1 (5 Jun, cash) falls in the range, giving repaidCash 1 500, and
        // short 500 is the record's -500 difference.
        val r = SalesMoney.build(
            "S1", LocalDate.of(2026, 6, 1), LocalDate.of(2026, 6, 7), ReportGroup.DAY, LocalDate.of(2026, 6, 10),
            listOf("S1"), mapOf("S1" to LocalDate.of(2026, 5, 1)), sales, uploads, listOf(record), listOf(credit),
        )
        // u1 covers 1-2 Jun; 3-7 Jun have no sales upload or SALES doc.
        assertEquals(
            MoneyFigures(sales = 16_000, salesNoAmount = 1, recordSales = 5_000, cashDeposit = 3_000, expenses = 500,
                cashAtHand = 1_000, short = 500, repaidCash = 1_500, daysNoSales = 5),
            r.totals,
        )
        assertEquals(7, r.rows.size)
        // Index 1 is 2 Jun, the period end of d1's upload.
        assertEquals(5_000L, r.rows[1].figures.sales)
        // Index 3 is 4 Jun: d2's 23:30 UTC is 00:30 in Lagos at UTC+1.
        assertEquals(11_000L, r.rows[3].figures.sales)
        // d5 appears under THEFT with a zero amount.
        assertEquals(
            listOf(CategorySales(SaleCategory.CUSTOMER_SALE, 1, 11_000), CategorySales(SaleCategory.POS_SALE, 1, 5_000),
                CategorySales(SaleCategory.THEFT, 1, 0, 1)),
            r.categories,
        )
        // Equal amounts: the larger quantity first.
        assertEquals(listOf(ProductSales("p2", 5, 8_000, true), ProductSales("p1", 3, 8_000, false)), r.products)
        // 4 000 of credit less pay1's 1 500; pay2 on 9 Jun falls after the 7 Jun end.
        assertEquals(2_500L, r.owedAtEnd)
        assertEquals(listOf(GapOutcome(null, 1, 500, 0)), r.outcomes)
        // The record's expense, dated by its period end.
        assertEquals(listOf(ExpenseLine("r1", "S1", "2026-06-02", 500, "fuel")), r.expenses)
        // Only the repayment inside the range is listed.
        assertEquals(listOf(1_500L), r.repayments.map { it.amount })
        assertEquals((3..7).map { "2026-06-0$it" }, r.noSalesDays.map { it.day })
        // u1 is APPLIED and u2's period ends before 1 Jun; u3's period starts on 7 Jun, inside the
        // range.
        assertEquals(listOf("u3"), r.uploadsInReview)
    }
}
