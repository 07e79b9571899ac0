package com.elvazo.stock.rules

import com.elvazo.stock.api.CategorySales
import com.elvazo.stock.api.ExpenseLine
import com.elvazo.stock.api.GapOutcome
import com.elvazo.stock.api.MoneyFigures
import com.elvazo.stock.api.NoSalesDay
import com.elvazo.stock.api.ProductSales
import com.elvazo.stock.api.RepaymentLine
import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.api.ReportRow
import com.elvazo.stock.api.SalesMoneyReport
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.CreditPayment
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.PaymentMethod
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.UploadStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Sales and money report, computed from the sales documents, the finance records and the credit
 * repayments.
 */
object SalesMoney {

    /** Longest range, in days. */
    const val MAX_DAYS = 366L

    /** Inclusive days in a range. */
    fun days(from: LocalDate, to: LocalDate): Long = ChronoUnit.DAYS.between(from, to) + 1

    /**
     * Ranges of 1–7 days break down by day, 8–62 days by week, and longer ranges by month. For
     * example, 31 days gives WEEK.
     */
    fun defaultGroup(from: LocalDate, to: LocalDate): ReportGroup =
        when {
            days(from, to) <= 7L -> ReportGroup.DAY
            days(from, to) <= 62L -> ReportGroup.WEEK
            else -> ReportGroup.MONTH
        }

    /** The breakdowns offered for this range: above a quarter, only weekly and monthly. */
    fun groups(from: LocalDate, to: LocalDate): List<ReportGroup> =
        if (days(from, to) <= 92L) ReportGroup.entries
        else listOf(ReportGroup.WEEK, ReportGroup.MONTH)

    /**
     * The breakdown rows covering [from, to]. Buckets never cross the range edges, so the first and
     * last rows of a week or month may be partial.
     */
    fun buckets(from: LocalDate, to: LocalDate, group: ReportGroup): List<Pair<LocalDate, LocalDate>> {
        val out = mutableListOf<Pair<LocalDate, LocalDate>>()
        var day = from
        while (!day.isAfter(to)) {
            val end = when (group) {
                ReportGroup.DAY -> day
                // A week's end is six days after its start, whatever day Dates.weekStart treats as
                // the first.
                ReportGroup.WEEK -> Dates.weekStart(day).plusDays(6)
                ReportGroup.MONTH -> day.withDayOfMonth(day.lengthOfMonth())
            }
            out += day to (if (end.isAfter(to)) to else end)
            // The next row starts the day after the unclipped end, so rows neither overlap nor
            // leave gaps. Monthly from 15 Jan to 10 Mar gives 15–31 Jan, all of February, then
            // 1–10 Mar.
            day = end.plusDays(1)
        }
        return out
    }

    /** The date a sale counts toward. Imported sales count on the period they cover, not upload day. */
    fun saleDay(d: Doc, uploads: Map<String, SalesUpload>): LocalDate {
        // An upload's period end wins over its start. The creation day is used only when the
        // upload is not in the map or has neither date.
        d.uploadId?.let { id ->
            uploads[id]?.let { up ->
                (up.periodTo ?: up.periodFrom)?.let { return LocalDate.parse(it) }
            }
        }
        return Dates.localDate(d.createdAt)
    }

    /** Without a category, customer documents count as customer sales and the rest as POS sales. */
    fun categoryOf(d: Doc): SaleCategory =
        d.saleCategory ?: if (d.type == DocType.CUSTOMER) SaleCategory.CUSTOMER_SALE else SaleCategory.POS_SALE

    /** The label shown for a sale category. */
    fun categoryLabel(c: SaleCategory): String = when (c) {
        SaleCategory.POS_SALE -> "POS sales"
        SaleCategory.CUSTOMER_SALE -> "Customer sales"
        else -> c.label
    }

    /** Caption for a breakdown row. */
    fun rowLabel(from: LocalDate, to: LocalDate, group: ReportGroup): String = when (group) {
        // A clipped month still shows just the month name.
        ReportGroup.MONTH -> Dates.monthLabel(from)
        else -> if (from == to) Dates.dayLabel(from)
        else if (from.month == to.month) "${from.dayOfMonth} – ${to.format(dayMonth)}"
        else "${from.format(dayMonth)} – ${to.format(dayMonth)}"
    }

    /**
     * A fixed locale keeps month abbreviations independent of the device language.
     */
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

    /**
     * Turn the loaded records into the report. [shops] are the locations checked for days with no
     * sales.
     */
    fun build(
        locationId: String?,
        from: LocalDate,
        to: LocalDate,
        group: ReportGroup,
        today: LocalDate,
        shops: List<String>,
        firstSales: Map<String, LocalDate>,
        sales: List<Doc>,
        uploads: List<SalesUpload>,
        records: List<FinanceRecord>,
        credits: List<CreditSale>,
    ): SalesMoneyReport {
        // Both ends are inclusive.
        fun inRange(d: LocalDate, f: LocalDate, t: LocalDate) = !d.isBefore(f) && !d.isAfter(t)

        val uploadById = uploads.associateBy { it.id }
        // Voided documents and non-sale types count nowhere: not in totals, categories, products
        // or coverage.
        val saleDocs = sales.filter { it.type.isSale && it.status != DocStatus.VOIDED }
        val datedSales = saleDocs.map { it to saleDay(it, uploadById) }
        val reported = datedSales.filter { (_, day) -> inRange(day, from, to) }

        // Finance records whose period ends inside the range.
        val settled = records.filter { inRange(LocalDate.parse(it.periodTo), from, to) }

        val payments = credits.flatMap { sale -> sale.payments.map { Triple(sale, it, Dates.localDate(it.at)) } }
            .filter { (_, _, day) -> inRange(day, from, to) }

        /*
         * Shop days with sales on record: every day of an applied upload's period, and the sale day
         * of every direct sales document.
         */
        val applied = uploads.filter { it.status == UploadStatus.APPLIED }
        // Coverage is keyed by (location, day), so a sale at one shop never marks another shop's
        // day as covered.
        val covered = buildSet {
            for (u in applied) {
                // An upload with no period covers only its upload day.
                val f = LocalDate.parse(u.periodFrom ?: u.periodTo ?: Dates.localDate(u.uploadedAt).toString())
                val t = u.periodTo?.let(LocalDate::parse) ?: f
                // The take caps the expansion at MAX_DAYS, so one upload with a very long period
                // cannot flood the set.
                generateSequence(f) { it.plusDays(1) }.takeWhile { !it.isAfter(t) }.take(MAX_DAYS.toInt())
                    .forEach { add(u.locationId to it) }
            }
            // Only SALES documents mark coverage, and they do so under their from location.
            saleDocs.filter { it.type == DocType.SALES }
                .forEach { add(it.from to saleDay(it, uploadById)) }
        }

        // A quiet day is not logged, so it is computed. Today is left out, as it may not have been
        // counted yet.
        val effectiveTo = if (to.isBefore(today)) to else today.minusDays(1)
        // A shop with no first sale never yields quiet days. Checking starts at the later of its
        // first sale and from, and stops at effectiveTo. With from = 1 Mar and a first sale on 5
        // Mar, 1–4 Mar are never counted as quiet.
        val noSales = shops.flatMap { shop ->
            // A shop only goes quiet from its first sale on.
            val opened = firstSales[shop]?.let { if (it.isAfter(from)) it else from } ?: return@flatMap emptyList()
            generateSequence(opened) { it.plusDays(1) }
                .takeWhile { !it.isAfter(effectiveTo) }
                .filter { (shop to it) !in covered }
                .map { NoSalesDay(shop, it.toString()) }
                .toList()
        }

        // Credit still owed at the end of the range, one entry per sale.
        val owed = credits.filter { !LocalDate.parse(it.date).isAfter(to) }
            .map { it.amount - it.payments.filter { p -> !Dates.localDate(p.at).isAfter(to) }.sumOf { p -> p.amount } }
            .filter { it > 0 }

        val byBounds = { f: LocalDate, t: LocalDate ->
            SalesMoneyReport(
                locationId = locationId,
                from = from.toString(),
                to = to.toString(),
                group = group,
                totals = figures(reported, settled, payments, noSales, ::inRange, f, t),
                rows = buckets(from, to, group).map { (f, t) ->
                    ReportRow(f.toString(), t.toString(), figures(reported, settled, payments, noSales, ::inRange, f, t))
                },
                categories = reported.groupBy { (d, _) -> categoryOf(d) }
                    .map { (c, rows) ->
                        CategorySales(c, rows.size, rows.sumOf { it.first.amount ?: 0 }, rows.count { it.first.amount == null })
                    }
                    .sortedBy { it.category.ordinal },
                products = run {
                    // A single-line document takes its price from the head amount rather than the
                    // line.
                    val amount = mutableMapOf<String, Long>()
                    val qty = mutableMapOf<String, Long>()
                    val unpriced = mutableSetOf<String>()
                    // Quantity is summed for every line, even when the line has no price. A
                    // product priced on some lines and unpriced on others keeps its priced part in
                    // amount and is also flagged unpriced.
                    for ((d, _) in reported) for (l in d.lines) {
                        qty.merge(l.productId, l.qty, Long::plus)
                        // A line's own price, when it carried one; a document of one line carries its
                        // figure on the head. Otherwise only the quantity is known.
                        val price = if (d.lines.size == 1) d.amount else l.amount
                        if (price == null) unpriced += l.productId else amount.merge(l.productId, price, Long::plus)
                    }
                    // A product with no priced line shows an amount of 0. Rows are sorted by
                    // amount, then by quantity, both descending.
                    qty.map { (id, q) -> ProductSales(id, q, amount[id] ?: 0, id in unpriced) }
                        .sortedWith(compareByDescending<ProductSales> { it.amount }.thenByDescending { it.qty })
                },
                owedAtEnd = owed.sum(),
                owingDays = owed.size,
                outcomes = settled
                    .filter { it.status == FinanceStatus.DISCREPANCY || (it.status == FinanceStatus.RESOLVED && it.difference != 0L) }
                    .groupBy { r -> if (r.status == FinanceStatus.RESOLVED) r.outcome else null }
                    .map { (outcome, rows) ->
                        GapOutcome(
                            outcome = outcome,
                            records = rows.size,
                            short = rows.filter { it.difference < 0 }.sumOf { -it.difference },
                            over = rows.filter { it.difference > 0 }.sumOf { it.difference },
                        )
                    }.sortedBy { it.outcome?.ordinal ?: Int.MAX_VALUE },
                expenses = settled
                    .filter { it.status != FinanceStatus.AWAITING }
                    .mapNotNull { r ->
                        val f = r.figures ?: return@mapNotNull null
                        // Only positive expenses make a line. Records without figures and awaiting
                        // records give none.
                        if (f.expenses <= 0) null
                        else ExpenseLine(r.id, r.locationId, r.periodTo, f.expenses, f.expenseNote)
                    }
                    .sortedWith(compareByDescending<ExpenseLine> { it.day }.thenBy { it.recordId }),
                repayments = payments
                    .sortedByDescending { (_, p, _) -> p.at }
                    .map { (sale, p) ->
                        RepaymentLine(sale.id, sale.locationId, sale.date, p.at, p.amount, p.method, p.by, p.note)
                    },
                noSalesDays = noSales.sortedWith(compareBy<NoSalesDay> { it.day }.thenBy { it.locationId }),
                recordIds = settled.sortedWith(compareByDescending<FinanceRecord> { it.periodTo }.thenBy { it.locationId }).map { it.id },
                uploadsInReview = uploads.filter {
                    // A review upload is listed when its period overlaps the range at all, not
                    // only when it ends inside it.
                    val f = LocalDate.parse(it.periodFrom ?: it.periodTo ?: Dates.localDate(it.uploadedAt).toString())
                    val t = it.periodTo?.let(LocalDate::parse) ?: f
                    it.status == UploadStatus.REVIEW && !t.isBefore(from) && !f.isAfter(to)
                }.map { it.id },
            )
        }
        return byBounds(from, to)
    }

    /** The money a span of days reported, taken as one total rather than apportioned out of one. */
    private fun figures(
        sales: List<Pair<Doc, LocalDate>>,
        records: List<FinanceRecord>,
        payments: List<Triple<CreditSale, CreditPayment, LocalDate>>,
        noSales: List<NoSalesDay>,
        inRange: (LocalDate, LocalDate, LocalDate) -> Boolean,
        from: LocalDate,
        to: LocalDate,
    ): MoneyFigures {
        val daySales = sales.filter { (_, d) -> inRange(d, from, to) }.map { it.first }
        val dayRecords = records.filter { inRange(LocalDate.parse(it.periodTo), from, to) }
        // recordSales covers awaiting records too. The figure sums cover only records that are
        // not awaiting.
        val reported = dayRecords.filter { it.status != FinanceStatus.AWAITING }
        // A settled record with no figures still counts in recordSales but adds nothing to the
        // deposit, expense or gap sums.
        val figured = reported.mapNotNull { r -> r.figures?.let { r to it } }
        val awaiting = dayRecords.filter { it.status == FinanceStatus.AWAITING }
        val dayPayments = payments.filter { (_, _, d) -> inRange(d, from, to) }.map { it.second }
        return MoneyFigures(
            sales = daySales.sumOf { it.amount ?: 0 },
            salesNoAmount = daySales.count { it.amount == null },
            recordSales = dayRecords.sumOf { it.totalSales },
            awaitingRecords = awaiting.size,
            awaitingSales = awaiting.sumOf { it.totalSales },
            cashDeposit = figured.sumOf { it.second.cashDeposit },
            posDeposit = figured.sumOf { it.second.posDeposit },
            bankPayments = figured.sumOf { it.second.bankPayments },
            expenses = figured.sumOf { it.second.expenses },
            cashAtHand = figured.sumOf { it.second.cashAtHand },
            creditSold = figured.sumOf { it.second.creditSales },
            short = figured.sumOf { (r, _) -> if (r.difference < 0) -r.difference else 0 },
            over = figured.sumOf { (r, _) -> if (r.difference > 0) r.difference else 0 },
            repaidCash = dayPayments.sumOf { p -> if (p.method == PaymentMethod.CASH) p.amount else 0 },
            repaidPos = dayPayments.sumOf { p -> if (p.method == PaymentMethod.POS) p.amount else 0 },
            repaidTransfer = dayPayments.sumOf { p -> if (p.method == PaymentMethod.TRANSFER) p.amount else 0 },
            daysNoSales = noSales.count { (_, d) -> inRange(LocalDate.parse(d), from, to) },
        )
    }
}
