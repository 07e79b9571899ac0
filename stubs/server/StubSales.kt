// Stand-in for the app's server (not part of the app): sales files (read through sales/Csv and
// SalesFileParser), product import, and the finance, credit and sale-amount ops.
package com.elvazo.stock.stub

import com.elvazo.stock.api.CreditPaymentRecord
import com.elvazo.stock.api.ErrorCode
import com.elvazo.stock.api.FinanceResolve
import com.elvazo.stock.api.FinanceSubmit
import com.elvazo.stock.api.ProductImportResult
import com.elvazo.stock.api.ProductImportRow
import com.elvazo.stock.api.SaleAmountSet
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.CreditPayment
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.FinanceFigures
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.Loc
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.model.UploadStatus
import com.elvazo.stock.rules.FinanceRules
import com.elvazo.stock.rules.StockRules
import com.elvazo.stock.sales.Csv
import com.elvazo.stock.sales.SalesFileParser
import com.elvazo.stock.sales.SalesParseResult
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import java.io.ByteArrayInputStream

/** One table read from a file: a CSV's rows, or one sheet of a workbook. */
internal class Sheet(val name: String?, val rows: List<List<String>>, val raw: List<String>)

/** CSV as it comes, workbooks through POI, PDF refused. */
internal fun readSheets(fileName: String, bytes: ByteArray): List<Sheet> {
    val lower = fileName.lowercase()
    val magic = bytes.take(4).map { it.toInt() and 0xff }
    if (lower.endsWith(".pdf") || magic == listOf(0x25, 0x50, 0x44, 0x46)) {
        fail(ErrorCode.VALIDATION, "$fileName is a PDF. This server reads CSV files and workbooks (.xlsx): save the report as CSV or Excel and upload that.", "file")
    }
    val zip = magic == listOf(0x50, 0x4b, 0x03, 0x04)
    val ole = magic == listOf(0xd0, 0xcf, 0x11, 0xe0)
    if (zip || ole || lower.endsWith(".xlsx") || lower.endsWith(".xls") || lower.endsWith(".xlsm")) {
        val wb = runCatching { WorkbookFactory.create(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: fail(ErrorCode.VALIDATION, "$fileName could not be opened as a workbook.", "file")
        return wb.use {
            val fmt = DataFormatter()
            val eval = wb.creationHelper.createFormulaEvaluator()
            (0 until wb.numberOfSheets).map { i ->
                val sh = wb.getSheetAt(i)
                val rows = (0..sh.lastRowNum).map { r ->
                    val row = sh.getRow(r)
                    if (row == null) listOf("") else (0 until maxOf(row.lastCellNum.toInt(), 1)).map { c ->
                        row.getCell(c)?.let { cell -> runCatching { fmt.formatCellValue(cell, eval) }.getOrDefault("") }?.trim().orEmpty()
                    }
                }
                Sheet(sh.sheetName, rows, rows.map { it.joinToString(", ").trimEnd(',', ' ') })
            }
        }
    }
    val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
    return listOf(Sheet(null, Csv.parse(text), text.replace("\r", "").split("\n")))
}

// ---- sales uploads ------------------------------------------------------------

/** The first sheet the parser can read, else the first sheet's failure. */
private fun StubCore.parseSales(sheets: List<Sheet>): Pair<Sheet, SalesParseResult> {
    val all = sheets.map { it to SalesFileParser.parse(it.rows, products.values.toList(), aliases) }
    return all.firstOrNull { it.second.failure == null } ?: all.first()
}

private fun periodOf(p: SalesParseResult): String {
    val f = p.periodStart ?: return ""
    val t = p.periodEnd ?: f
    return Dates.range(f, t) + " " + t.year
}

internal fun StubCore.uploadSales(me: Staff, locationId: String, f: Form): SalesUpload {
    val at = loc(locationId, "location_id")
    val (sheet, p) = parseSales(readSheets(f.fileName, f.bytes))
    p.failure?.let { fail(ErrorCode.VALIDATION, "${f.fileName} ${it.message}.", "file") }
    val file = saveFile(f.fileName, f.mime, f.bytes)
    val s = tick()
    val id = newId("UP")
    uploadFiles[id] = f.bytes
    uploadRows[id] = sheet.rows
    val u = SalesUpload(
        id, at.id, f.fileName, file.fileId, f.bytes.size.toLong(), periodOf(p),
        p.periodStart?.toString(), p.periodEnd?.toString(), UploadStatus.REVIEW, now(), me.name,
        rowsRead = p.readableRows, lines = p.lines, skipped = p.skipped, value = p.grossCents,
        rawPreview = sheet.raw.take(300), seq = s,
    )
    uploads[id] = u
    return u
}

private fun StubCore.upload(id: String) = uploads[id] ?: fail(ErrorCode.NOT_FOUND, "Upload $id not found.")

internal fun StubCore.uploadFile(id: String): Pair<String, ByteArray> =
    upload(id).fileName to (uploadFiles[id] ?: fail(ErrorCode.NOT_FOUND, "The file of $id is not kept."))

internal fun StubCore.uploadAction(me: Staff, id: String, action: String): SalesUpload {
    val u = upload(id)
    if (action != "apply" && action != "discard") fail(ErrorCode.NOT_FOUND, "No such action $action.")
    if (u.status != UploadStatus.REVIEW) fail(ErrorCode.INVALID_STATE, "$id was already ${u.status.name.lowercase()}.")
    if (action == "discard") {
        val s = tick()
        return u.copy(status = UploadStatus.DISCARDED, discardedAt = now(), seq = s).also { uploads[id] = it }
    }
    if (u.lines.isEmpty()) fail(ErrorCode.VALIDATION, "No product in this file is matched yet.")
    val r = StockRules.salesApply(u.locationId, u.lines, book)
    checked(r.movements)
    val s = tick()
    val docId = newId(DocType.SALES.prefix)
    val raised = r.excess.map { (pid, over) ->
        val line = r.lines.first { it.productId == pid }
        Issue(
            newId(IssueKind.SALES.prefix), IssueKind.SALES, IssueStatus.OPEN, u.locationId, productId = pid,
            sourceDocId = docId, sent = line.qty, received = line.before ?: 0, qty = over, raisedAt = now(),
            raisedBy = me.name, reason = "Sold beyond stock", source = u.id,
            history = listOf(event(me, "Sold ${line.qty}, ${line.before ?: 0} in stock · ${u.id}")), seq = s,
        )
    }
    raised.forEach { issues[it.id] = it }
    val lines = r.lines.map { DocLine(it.productId, it.qty, Condition.GOOD, amount = it.value) }
    docs[docId] = Doc(
        docId, DocType.SALES, DocStatus.COMPLETED, u.locationId, Loc.CUSTOMER, now(), me.name, me.id, s, null,
        lines, r.movements, issueIds = raised.map { it.id }, saleCategory = SaleCategory.POS_SALE,
        amount = if (r.lines.any { it.value == null }) null else r.lines.sumOf { it.value ?: 0 }, uploadId = u.id,
        history = listOf(event(me, "Sales file ${u.fileName} applied")),
    )
    val day = Dates.today().toString()
    val recId = newId("FIN")
    finance[recId] = FinanceRecord(
        recId, u.locationId, listOf(u.id), u.periodFrom ?: u.periodTo ?: day, u.periodTo ?: u.periodFrom ?: day,
        u.value ?: 0, FinanceStatus.AWAITING, now(), history = listOf(event(me, "Opened from ${u.id}")), seq = s,
    )
    post(r.movements, DocType.SALES)
    notify(at(u.locationId, Role.CASHIER), me, "Sales figures needed", "Enter the cash figures for ${u.period.ifEmpty { u.fileName }}.", "fin:$recId", "stock", s)
    if (raised.isNotEmpty()) {
        notify(admins(), me, "Sold beyond stock", "${location(u.locationId)}: ${raised.size} product(s) sold beyond stock.",
            if (raised.size == 1) "iss:${raised[0].id}" else "issues", "issues", s)
    }
    val done = u.copy(status = UploadStatus.APPLIED, appliedAt = now(), appliedBy = me.name, docId = docId,
        lines = r.lines, issueIds = raised.map { it.id }, seq = s)
    uploads[id] = done
    return done
}

/** Maps a skipped row to a product: the name is remembered as an alias and the file is read again. */
internal fun StubCore.mapRow(me: Staff, id: String, row: Int, productId: String): SalesUpload {
    val u = upload(id)
    if (u.status != UploadStatus.REVIEW) fail(ErrorCode.INVALID_STATE, "$id was already ${u.status.name.lowercase()}.")
    val skip = u.skipped.firstOrNull { it.row == row } ?: fail(ErrorCode.NOT_FOUND, "Row $row is not a skipped row.", "row")
    prod(productId, "product_id")
    val key = SalesFileParser.normName(skip.text)
    aliases.removeAll { SalesFileParser.normName(it.alias) == key }
    aliases += ProductAlias(skip.text, productId)
    val rows = uploadRows[id] ?: fail(ErrorCode.NOT_FOUND, "The file of $id is not kept.")
    val p = SalesFileParser.parse(rows, products.values.toList(), aliases)
    val s = tick()
    return u.copy(lines = p.lines, skipped = p.skipped, value = p.grossCents, rowsRead = p.readableRows, seq = s)
        .also { uploads[id] = it }
}

// ---- product import -------------------------------------------------------------

private class Cols(val header: Int, val name: Int, val code: Int, val cat: Int, val unit: Int, val price: Int, val active: Int)

private fun importCols(rows: List<List<String>>): Cols? {
    for (i in 0 until minOf(25, rows.size)) {
        val h = rows[i].map { it.lowercase().trim() }
        val cat = h.indexOfFirst { "categ" in it || it == "group" }
        val price = h.indexOfFirst { "price" in it || "cost" in it }
        val unit = h.indexOfFirst { ("unit" in it && "price" !in it) || it == "uom" }
        val active = h.indexOfFirst { "active" in it || "status" in it }
        val code = h.indexOfFirst { SalesFileParser.isCodeHeading(it) }
        val taken = setOf(cat, price, unit, active)
        val name = h.indices.firstOrNull { it !in taken && SalesFileParser.isProductHeading(h[it]) } ?: -1
        if (name >= 0 || code >= 0) return Cols(i, name, code, cat, unit, price, active)
    }
    return null
}

private fun nameKey(s: String) = SalesFileParser.normName(s).replace(" ", "")

private fun distance(a: String, b: String): Int {
    var prev = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        val cur = IntArray(b.length + 1)
        cur[0] = i
        for (j in 1..b.length) cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + if (a[i - 1] == b[j - 1]) 0 else 1)
        prev = cur
    }
    return prev[b.length]
}

private fun unitOf(s: String): StockUnit? = StockUnit.entries.firstOrNull { u ->
    listOf(u.short, u.singular, u.plural, u.label).any { it.equals(s.trim(), ignoreCase = true) }
}

private fun activeOf(s: String): Boolean? = when (s.trim().lowercase()) {
    "yes", "y", "true", "1", "active" -> true
    "no", "n", "false", "0", "inactive" -> false
    else -> null
}

private fun money(k: Long?) = k?.let { Fmt.naira(it) } ?: "no price"

internal fun StubCore.importProducts(me: Staff, f: Form, unit: StockUnit, apply: Boolean, sheet: String?): ProductImportResult {
    val usable = readSheets(f.fileName, f.bytes).mapNotNull { sh -> importCols(sh.rows)?.let { sh to it } }
    if (usable.isEmpty()) fail(ErrorCode.VALIDATION, "${f.fileName} has no Product Name or Product Code column.", "file")
    val (chosen, cols) = if (sheet == null) usable.first()
    else usable.firstOrNull { it.first.name == sheet } ?: fail(ErrorCode.VALIDATION, "${f.fileName} has no product sheet named $sheet.", "sheet")

    val byCode = products.values.filter { it.code.isNotBlank() }.associateBy { it.code.lowercase() }
    val byName = products.values.associateBy { nameKey(it.name) }
    var nextEl = (products.values.mapNotNull { Regex("^EL-(\\d+)$", RegexOption.IGNORE_CASE).find(it.code)?.groupValues?.get(1)?.toIntOrNull() }
        .maxOrNull() ?: 0) + 1
    val seen = HashSet<String>()
    val newCats = LinkedHashSet<String>()
    val out = mutableListOf<ProductImportRow>()
    var repeated = 0
    fun knownCat(n: String) = categories.values.any { it.name.equals(n, ignoreCase = true) }

    for ((i, r) in chosen.rows.withIndex()) {
        if (i <= cols.header || r.none { it.isNotBlank() }) continue
        fun cell(c: Int) = if (c >= 0) r.getOrElse(c) { "" }.trim() else ""
        val rowNo = i + 1
        val name = cell(cols.name)
        val code = cell(cols.code)
        if (name.isEmpty() && code.isEmpty()) continue
        val keys = listOfNotNull(code.ifEmpty { null }?.let { "c:" + it.lowercase() }, name.ifEmpty { null }?.let { "n:" + nameKey(it) })
        if (keys.any { it in seen }) { repeated++; continue }
        seen += keys
        val shown = name.ifEmpty { code }
        val unitText = cell(cols.unit)
        val u = if (unitText.isEmpty()) null else unitOf(unitText)
        if (unitText.isNotEmpty() && u == null) { out += ProductImportRow(rowNo, "skip", shown, code = code, reason = "Unit “$unitText” is not Carton or Packet"); continue }
        val priceText = cell(cols.price)
        val price = if (priceText.isEmpty()) null else Fmt.parseNaira(priceText)
        if (priceText.isNotEmpty() && price == null) { out += ProductImportRow(rowNo, "skip", shown, code = code, reason = "Price “$priceText” is not a number"); continue }
        val active = activeOf(cell(cols.active))
        val cat = cell(cols.cat)
        val existing = code.ifEmpty { null }?.let { byCode[it.lowercase()] } ?: name.ifEmpty { null }?.let { byName[nameKey(it)] }
        if (existing == null) {
            if (name.isEmpty()) { out += ProductImportRow(rowNo, "skip", code, code = code, reason = "No product name"); continue }
            val catName = cat.ifEmpty { "Uncategorised" }
            if (!knownCat(catName) && newCats.none { it.equals(catName, true) }) newCats += catName
            val similar = products.values.firstOrNull { p ->
                val a = nameKey(p.name); val b = nameKey(name)
                (a.length >= 4 && b.length >= 4 && (a in b || b in a)) || (b.length >= 5 && distance(a, b) <= 2)
            }?.name.orEmpty()
            out += ProductImportRow(rowNo, "create", name, null, code.ifEmpty { "EL-" + (nextEl++).toString().padStart(3, '0') },
                catName, u ?: unit, price, active ?: true, similar = similar)
        } else {
            val changes = mutableListOf<String>()
            if (name.isNotEmpty() && name != existing.name) changes += "Name: ${existing.name} → $name"
            if (code.isNotEmpty() && code != existing.code) changes += "Code: ${existing.code} → $code"
            if (cat.isNotEmpty() && !cat.equals(existing.category, true)) {
                changes += "Category: ${existing.category} → $cat"
                if (!knownCat(cat) && newCats.none { it.equals(cat, true) }) newCats += cat
            }
            if (u != null && u != existing.unit) changes += "Unit: ${existing.unit.label} → ${u.label}"
            if (price != null && price != existing.price) changes += "Price: ${money(existing.price)} → ${money(price)}"
            if (active != null && active != existing.active) changes += if (active) "Active again" else "Made inactive"
            out += ProductImportRow(rowNo, if (changes.isEmpty()) "same" else "update", name.ifEmpty { existing.name }, existing.id,
                code.ifEmpty { existing.code }, cat.ifEmpty { existing.category }, u ?: existing.unit, price ?: existing.price,
                active ?: existing.active, changes)
        }
    }

    if (apply) {
        val todo = out.filter { it.action == "create" || it.action == "update" }
        if (todo.isEmpty()) fail(ErrorCode.VALIDATION, "Nothing in ${f.fileName} changes the product list.")
        for (row in todo) {
            val cat = categories.values.firstOrNull { it.name.equals(row.category, true) }
                ?: Category("c-" + hex(8), row.category).also { categories[it.id] = it }
            val id = row.productId ?: ("p-" + hex(8))
            products[id] = Product(id, row.code, row.name, cat.id, cat.name, row.unit ?: unit, row.price, row.active)
        }
        tick()
    }
    return ProductImportResult(f.fileName, chosen.name, usable.mapNotNull { it.first.name }, out, newCats.toList(), repeated, apply)
}

// ---- finance, credit and sale amounts (push ops) ---------------------------------

private fun StubCore.record(id: String) = finance[id] ?: fail(ErrorCode.NOT_FOUND, "Record $id not found.", "record_id")

internal fun StubCore.financeSubmit(me: Staff, op: SyncOp): Applied {
    val b = body<FinanceSubmit>(op)
    val r = record(b.recordId)
    if (r.status != FinanceStatus.AWAITING) fail(ErrorCode.INVALID_STATE, "The figures for ${r.id} were already entered.")
    val f = FinanceFigures(b.cashDeposit, b.posDeposit, b.bankPayments, b.creditSales, b.expenses, b.expenseNote, b.cashAtHand)
    if (listOf(f.cashDeposit, f.posDeposit, f.bankPayments, f.creditSales, f.expenses, f.cashAtHand).any { it < 0 }) {
        fail(ErrorCode.VALIDATION, "Amounts can't be negative.")
    }
    val expected = FinanceRules.expectedCash(r.totalSales, f)
    val diff = FinanceRules.difference(r.totalSales, f)
    val s = tick()
    val credit = if (f.creditSales > 0) CreditSale(
        newId("CRS"), r.locationId, r.id, r.periodTo, f.creditSales, createdAt = now(), createdBy = me.name,
        history = listOf(event(me, "Sold on credit · ${Fmt.naira(f.creditSales)} · from ${r.id}")), seq = s,
    ) else null
    credit?.let { credits[it.id] = it }
    val status = if (diff == 0L) FinanceStatus.BALANCED else FinanceStatus.DISCREPANCY
    val gap = if (diff == 0L) "balanced" else if (diff < 0) "${Fmt.naira(-diff)} short" else "${Fmt.naira(diff)} over"
    finance[r.id] = r.copy(
        status = status, figures = f, expectedCash = expected, difference = diff, creditSaleIds = listOfNotNull(credit?.id),
        submittedAt = now(), submittedBy = me.name, seq = s, history = r.history + event(me, "Figures entered · $gap"),
    )
    if (status == FinanceStatus.DISCREPANCY) {
        notify(admins(), me, "Cash discrepancy", "${location(r.locationId)}: cash at hand is $gap.", "fin:${r.id}", "issues", s)
    }
    return Applied(s, r.id)
}

internal fun StubCore.financeResolve(me: Staff, op: SyncOp): Applied {
    val b = body<FinanceResolve>(op)
    val r = record(b.recordId)
    if (r.status != FinanceStatus.DISCREPANCY) fail(ErrorCode.INVALID_STATE, "${r.id} has no discrepancy to resolve.")
    if (b.outcome !in FinanceRules.outcomes(r.difference)) fail(ErrorCode.VALIDATION, "${b.outcome.label} doesn't apply to this gap.", "outcome")
    if (b.remarks.isBlank()) fail(ErrorCode.VALIDATION, "Add a resolution remark.", "remarks")
    val s = tick()
    finance[r.id] = r.copy(
        status = FinanceStatus.RESOLVED, outcome = b.outcome, resolutionNote = b.remarks, resolvedAt = now(), resolvedBy = me.name,
        seq = s, history = r.history + event(me, "Resolved as ${b.outcome.label.lowercase()} · ${b.remarks}"),
    )
    return Applied(s, r.id)
}

internal fun StubCore.creditPayment(me: Staff, op: SyncOp): Applied {
    val b = body<CreditPaymentRecord>(op)
    val c = credits[b.creditSaleId] ?: fail(ErrorCode.NOT_FOUND, "Credit sale ${b.creditSaleId} not found.", "credit_sale_id")
    if (c.payments.any { it.id == b.paymentId }) return Applied(c.seq, c.id)
    if (b.amount <= 0) fail(ErrorCode.VALIDATION, "Enter the amount paid.", "amount")
    if (b.amount > c.balance) fail(ErrorCode.VALIDATION, "Only ${Fmt.naira(c.balance)} is still owed.", "amount")
    val s = tick()
    val left = c.balance - b.amount
    credits[c.id] = c.copy(
        payments = c.payments + CreditPayment(b.paymentId, now(), b.amount, b.method, me.name, b.note), seq = s,
        history = c.history + event(me, "${Fmt.naira(b.amount)} paid by ${b.method.label.lowercase()} · " +
            if (left == 0L) "fully paid" else "${Fmt.naira(left)} still owed"),
    )
    return Applied(s, c.id)
}

internal fun StubCore.saleAmount(me: Staff, op: SyncOp): Applied {
    val b = body<SaleAmountSet>(op)
    val d = docs[b.documentId] ?: fail(ErrorCode.NOT_FOUND, "${b.documentId} not found.", "document_id")
    if (!d.type.isSale || d.status == DocStatus.VOIDED) fail(ErrorCode.INVALID_STATE, "${d.id} is not a live sale.")
    if ((b.amount ?: 0) < 0) fail(ErrorCode.VALIDATION, "Amounts can't be negative.", "amount")
    val s = tick()
    docs[d.id] = d.copy(amount = b.amount, seq = s,
        history = d.history + event(me, (b.amount?.let { "Amount set to ${Fmt.naira(it)}" } ?: "Amount cleared") +
            (b.remarks.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")))
    return Applied(s, d.id)
}
