// Stand-in for the app's server (not part of the app): the stock-balance, sales-and-money and
// reconciliation reports, as JSON, and the first two as CSV (sales/Csv) and PDF (PDFBox).
package com.elvazo.stock.stub

import com.elvazo.stock.api.BalanceReportResponse
import com.elvazo.stock.api.BalanceReportRow
import com.elvazo.stock.api.CountSummary
import com.elvazo.stock.api.ErrorCode
import com.elvazo.stock.api.ReconciliationResponse
import com.elvazo.stock.api.ReconciliationRow
import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.api.SalesMoneyReport
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.UploadStatus
import com.elvazo.stock.rules.SalesMoney
import com.elvazo.stock.sales.Csv
import io.ktor.http.ContentType
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate

internal fun StubCore.report(name: String, ext: String, q: (String) -> String?): Reply {
    fun day(key: String) = q(key)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: fail(ErrorCode.VALIDATION, "Give $key as YYYY-MM-DD.", key)
    val from = day("from")
    val to = day("to")
    if (to.isBefore(from)) fail(ErrorCode.VALIDATION, "The end date is before the start date.", "to")
    if (ext !in setOf("json", "csv", "pdf") || (name == "reconciliation" && ext != "json")) fail(ErrorCode.NOT_FOUND, "No such report format.")
    return when (name) {
        "stock-balance" -> {
            val r = stockBalance(q("location"), from, to)
            val head = listOf("Code", "Product", "Brought forward", "Received", "Out", "Balance")
            val rows = r.rows.map { listOf(products[it.productId]?.code ?: "", product(it.productId)) + listOf(it.broughtForward, it.received, it.out, it.balance).map(Long::toString) }
            val title = "Stock balance · ${r.locationIds.joinToString(", ") { location(it) }} · ${r.from} to ${r.to}"
            file(ext, "stock-balance", title, head, rows) { json(BalanceReportResponse.serializer(), r) }
        }
        "sales-money" -> {
            val r = salesMoney(q("location"), from, to, q("group"))
            val head = listOf("From", "To", "Sales", "Recorded sales", "Cash deposit", "POS deposit", "Bank payments",
                "Expenses", "Cash at hand", "Credit sold", "Short", "Over", "Repaid", "Days without sales")
            val rows = (r.rows.map { it.from to it } + listOf("Total" to null)).map { (f, row) ->
                val m = row?.figures ?: r.totals
                listOf(f, row?.to ?: "") + listOf(m.sales, m.recordSales, m.cashDeposit, m.posDeposit, m.bankPayments, m.expenses,
                    m.cashAtHand, m.creditSold, m.short, m.over, m.repaid).map(::naira) + m.daysNoSales.toString()
            }
            val title = "Sales and money · ${r.locationId?.let { location(it) } ?: "All shops"} · ${r.from} to ${r.to} · ${r.group.label}"
            file(ext, "sales-money", title, head, rows) { json(SalesMoneyReport.serializer(), r) }
        }
        "reconciliation" -> json(ReconciliationResponse.serializer(), reconciliation(q("location"), from, to))
        else -> fail(ErrorCode.NOT_FOUND, "No such report.")
    }
}

private fun naira(kobo: Long) = BigDecimal.valueOf(kobo, 2).toPlainString()

private fun file(ext: String, base: String, title: String, head: List<String>, rows: List<List<String>>, asJson: () -> Reply): Reply =
    when (ext) {
        "csv" -> Reply(200, Csv.format(listOf(head) + rows).toByteArray(), ContentType.Text.CSV, "$base.csv")
        "pdf" -> Reply(200, pdf(title, head, rows), ContentType.Application.Pdf, "$base.pdf")
        else -> asJson()
    }

/** A plain table on landscape A4 pages. */
private fun pdf(title: String, head: List<String>, rows: List<List<String>>): ByteArray {
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    val size = PDRectangle(PDRectangle.A4.height, PDRectangle.A4.width)
    val margin = 30f
    val colW = (size.width - 2 * margin) / head.size
    fun fit(s: String, f: PDType1Font, pt: Float): String {
        var t = s.map { if (it.code in 32..126) it else '?' }.joinToString("")
        while (t.isNotEmpty() && f.getStringWidth(t) / 1000 * pt > colW - 4) t = t.dropLast(1)
        return t
    }
    PDDocument().use { doc ->
        var cs: PDPageContentStream? = null
        var y = 0f
        fun text(x: Float, s: String, f: PDType1Font, pt: Float) {
            cs!!.beginText(); cs!!.setFont(f, pt); cs!!.newLineAtOffset(x, y); cs!!.showText(s); cs!!.endText()
        }
        fun row(cells: List<String>, f: PDType1Font) {
            if (cs == null || y < margin + 14) {
                cs?.close()
                val page = PDPage(size)
                doc.addPage(page)
                cs = PDPageContentStream(doc, page)
                y = size.height - margin - 10
                text(margin, title.map { c -> if (c.code in 32..126) c else '-' }.joinToString(""), bold, 12f)
                y -= 22
                if (f !== bold) { head.forEachIndexed { i, c -> text(margin + i * colW, fit(c, bold, 8f), bold, 8f) }; y -= 14 }
            }
            cells.forEachIndexed { i, c -> text(margin + i * colW, fit(c, f, 8f), f, 8f) }
            y -= 13
        }
        row(head, bold)
        rows.forEach { row(it, font) }
        cs?.close()
        val out = ByteArrayOutputStream()
        doc.save(out)
        return out.toByteArray()
    }
}

private fun StubCore.locationIds(param: String?): List<String> {
    val ids = param?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() && it != "ALL" }.orEmpty()
    ids.forEach { loc(it, "location") }
    return ids.ifEmpty { locations.keys.toList() }
}

/** Per product over the locations: before the range, stock in and out within it, and the balance at its end. */
internal fun StubCore.stockBalance(param: String?, from: LocalDate, to: LocalDate): BalanceReportResponse {
    val ids = locationIds(param).toSet()
    val start = Dates.startOf(from)
    val end = Dates.endOf(to)
    val bf = HashMap<String, Long>(); val rec = HashMap<String, Long>(); val out = HashMap<String, Long>()
    for (p in ledger) {
        if (!p.at.isBefore(end)) continue
        // Nets per batch, so a move between conditions at one place is neither in nor out.
        for ((pid, n) in p.moves.filter { it.locationId in ids }.groupBy { it.productId }.mapValues { (_, ms) -> ms.sumOf { it.delta } }) {
            when {
                p.at.isBefore(start) -> bf.merge(pid, n, Long::plus)
                n > 0 -> rec.merge(pid, n, Long::plus)
                n < 0 -> out.merge(pid, -n, Long::plus)
            }
        }
    }
    val rows = (bf.keys + rec.keys + out.keys).distinct().map { pid ->
        val b = bf[pid] ?: 0; val r = rec[pid] ?: 0; val o = out[pid] ?: 0
        BalanceReportRow(pid, b, r, o, b + r - o)
    }.sortedBy { product(it.productId).lowercase() }
    return BalanceReportResponse(ids.toList(), from.toString(), to.toString(), rows)
}

internal fun StubCore.salesMoney(param: String?, from: LocalDate, to: LocalDate, groupParam: String?): SalesMoneyReport {
    val locId = param?.trim()?.takeIf { it.isNotEmpty() && it != "ALL" }
    locId?.let { loc(it, "location") }
    if (SalesMoney.days(from, to) > SalesMoney.MAX_DAYS) fail(ErrorCode.VALIDATION, "Choose at most ${SalesMoney.MAX_DAYS} days.", "to")
    val group = groupParam?.let { g -> ReportGroup.entries.firstOrNull { it.name.equals(g, true) } } ?: SalesMoney.defaultGroup(from, to)
    fun mine(id: String) = locId == null || id == locId
    val ups = uploads.values.filter { mine(it.locationId) }
    val upById = uploads
    val sales = docs.values.filter { it.type.isSale && mine(it.from) }
    val shops = locations.values.filter { it.kind == LocationKind.SHOP && mine(it.id) }.map { it.id }
    val firstSales = sales.filter { it.status != DocStatus.VOIDED }.groupBy { it.from }
        .mapValues { (_, ds) -> ds.minOf { SalesMoney.saleDay(it, upById) } }
    return SalesMoney.build(
        locId, from, to, group, Dates.today(), shops, firstSales, sales, ups,
        finance.values.filter { mine(it.locationId) }, credits.values.filter { mine(it.locationId) },
    )
}

private fun serial(c: SaleCategory) = apiJson.encodeToString(SaleCategory.serializer(), c).trim('"')

internal fun StubCore.reconciliation(param: String?, from: LocalDate, to: LocalDate): ReconciliationResponse {
    val at = loc(param, "location").id
    val start = Dates.startOf(from)
    val end = Dates.endOf(to)
    fun inRange(d: LocalDate) = !d.isBefore(from) && !d.isAfter(to)
    val bf = HashMap<String, Long>(); val inQ = HashMap<String, Long>(); val out = HashMap<String, Long>()
    for (p in ledger) {
        if (!p.at.isBefore(end)) continue
        for ((pid, n) in p.moves.filter { it.locationId == at }.groupBy { it.productId }.mapValues { (_, ms) -> ms.sumOf { it.delta } }) {
            when {
                p.at.isBefore(start) -> bf.merge(pid, n, Long::plus)
                // Sales and pre-orders are counted from their documents below.
                p.type?.isSale == true || p.type == DocType.PREORDER -> {}
                n > 0 -> inQ.merge(pid, n, Long::plus)
                n < 0 -> out.merge(pid, -n, Long::plus)
            }
        }
    }
    val sold = HashMap<String, Long>()
    val byCat = HashMap<String, HashMap<String, Long>>()
    val saleDocs = docs.values.filter { it.type.isSale && it.status != DocStatus.VOIDED && it.from == at && inRange(SalesMoney.saleDay(it, uploads)) }
    for (d in saleDocs) for (l in d.lines) {
        sold.merge(l.productId, l.qty, Long::plus)
        byCat.getOrPut(l.productId) { HashMap() }.merge(serial(SalesMoney.categoryOf(d)), l.qty, Long::plus)
    }
    // Sold beyond stock in the range, less what pre-orders supplied in it.
    val undelivered = HashMap<String, Long>()
    val saleIds = saleDocs.map { it.id }.toSet()
    issues.values.filter { it.kind == IssueKind.SALES && it.sourceDocId in saleIds }.forEach { undelivered.merge(it.productId, it.qty, Long::plus) }
    docs.values.filter { it.type == DocType.PREORDER && it.status != DocStatus.VOIDED && it.from == at && inRange(Dates.localDate(it.createdAt)) }
        .forEach { d -> d.lines.forEach { undelivered.merge(it.productId, -it.qty, Long::plus) } }
    val upsInRange = uploads.values.filter { u ->
        val f = LocalDate.parse(u.periodFrom ?: u.periodTo ?: Dates.localDate(u.uploadedAt).toString())
        val t = u.periodTo?.let(LocalDate::parse) ?: f
        u.locationId == at && u.status != UploadStatus.DISCARDED && !t.isBefore(from) && !f.isAfter(to)
    }
    val pending = HashMap<String, Long>()
    upsInRange.filter { it.status == UploadStatus.REVIEW }.forEach { u -> u.lines.forEach { pending.merge(it.productId, it.qty, Long::plus) } }
    val countsIn = counts.values.filter { it.locationId == at && inRange(Dates.localDate(it.countedAt)) }.sortedBy { it.countedAt }
    val lastCount = HashMap<String, com.elvazo.stock.model.CountLine>()
    countsIn.forEach { c -> c.lines.forEach { lastCount[it.productId] = it } }

    val pids = (bf.keys + inQ.keys + out.keys + sold.keys + pending.keys + lastCount.keys + undelivered.keys).distinct()
    val rows = pids.map { pid ->
        val b = bf[pid] ?: 0; val i = inQ[pid] ?: 0; val s = sold[pid] ?: 0; val o = out[pid] ?: 0
        val p = pending[pid] ?: 0; val u = undelivered[pid] ?: 0
        val c = lastCount[pid]
        ReconciliationRow(pid, b, i, s, byCat[pid].orEmpty(), o, b + i - s - o + u - p, c?.counted, c?.let { it.counted - it.expected }, p, u)
    }.filterNot { it.broughtForward == 0L && it.inQty == 0L && it.sold == 0L && it.out == 0L && it.expected == 0L && it.counted == null && it.pendingSold == 0L }
        .sortedBy { product(it.productId).lowercase() }
    return ReconciliationResponse(
        at, from.toString(), to.toString(),
        countsIn.map { c -> CountSummary(c.id, c.locationId, c.countedAt, c.by, c.lines.size, c.lines.count { it.counted != it.expected }) },
        saleDocs.isNotEmpty() || pending.isNotEmpty(), rows,
        issues.values.filter { it.locationId == at && it.status != IssueStatus.RESOLVED && Dates.parse(it.raisedAt).isBefore(end) }.map { it.id },
        upsInRange.map { it.id },
    )
}
