/*
 * Turns a sales report, given as rows of string cells, into per-product quantity and value totals
 * plus a list of skipped rows with reasons. parse finds a header row by keyword tests, reads an
 * optional report period from rows above it, then walks the rows below it. Each of those rows is
 * matched to a product by code, normalised name or alias. Rows with valid whole quantities are
 * summed per product id in first-seen order. The helper functions are pure and are shared by the
 * header search and the row filtering.
 */
package com.elvazo.stock.sales

import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.SkippedRow
import com.elvazo.stock.model.UploadLine
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Parses a sales report into aggregated upload lines. */
object SalesFileParser {

    /**
     * Matches a lone date cell: a month name of three to nine letters, a day, an optional comma
     * and a four-digit year; used to drop date subheadings found in the name column.
     */
    private val dateRow = Regex("^[a-z]{3,9} \\d{1,2},? \\d{4}$", RegexOption.IGNORE_CASE)
    /**
     * Groups one and two give the start day-month and year, groups three and four the end; the
     * dates must sit in parentheses and be split by a hyphen, en dash or em dash.
     */
    private val periodRx = Regex("\\((\\d{1,2}\\s+\\w{3})\\s+(\\d{4})\\s*[-–—]\\s*(\\d{1,2}\\s+\\w{3})\\s+(\\d{4})\\)")
    private val dayMonthYear = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    /**
     * Lowercases, collapses runs of whitespace and non-breaking spaces to one space, removes
     * spaces around asterisks and trims, so "Cola  *  6" becomes "cola*6"; catalogue names and
     * report names both pass through it so that they compare equal.
     */
    fun normName(s: String) =
        s.lowercase().replace(Regex("[\\s\\u00a0]+"), " ").replace(Regex("\\s*\\*\\s*"), "*").trim()

    /**
     * Expects lowercased text; any heading containing "code" is refused here, so "product code"
     * counts only as a code column.
     */
    fun isProductHeading(x: String) =
        (x.contains("product") || x.contains("description") || x.contains("item") || x.contains("name")) &&
            !x.contains("code")

    fun isQtyHeading(x: String) = x.startsWith("qty") || x.contains("quantity") || x.contains("sold")

    fun isCodeHeading(x: String) = x.contains("code") || x.contains("sku")

    fun isDateRow(s: String) = s.matches(dateRow)

    /**
     * Parses [rows] against [products] and [aliases] into aggregated lines
     * plus the rows that were skipped and why.
     */
    fun parse(
        rows: List<List<String>>,
        products: List<Product>,
        aliases: List<ProductAlias> = emptyList(),
    ): SalesParseResult {
        // Non-breaking spaces are turned into plain spaces first, so the keyword and emptiness
        // checks below see ordinary text.
        val cells = rows.map { row -> row.map { it.replace('\u00a0', ' ').trim() } }

        // Header row: the first of the first 25 rows that names both a quantity
        // column and a product or code column.
        val searchLimit = minOf(25, cells.size)
        var headerIdx = -1
        var header: List<String> = emptyList()
        for (i in 0 until searchLimit) {
            val row = cells[i]
            val lower = row.map { it.lowercase() }
            if (lower.any { isQtyHeading(it) } && lower.any { isProductHeading(it) || isCodeHeading(it) }) {
                header = lower
                headerIdx = i
                break
            }
        }
        // No header found: fewer than two non-empty rows gives EMPTY, a quantity heading within
        // the first 25 rows without a product or code heading gives NO_PRODUCT, and anything else
        // gives NO_QUANTITY.
        if (headerIdx < 0) {
            val nonEmptyRows = cells.count { it.any(String::isNotEmpty) }
            val headerWithQtyExists = cells.take(searchLimit).any { row ->
                row.any { isQtyHeading(it.lowercase()) }
            }
            val failure = when {
                nonEmptyRows < 2 -> SalesFileFailure.EMPTY
                headerWithQtyExists -> SalesFileFailure.NO_PRODUCT
                else -> SalesFileFailure.NO_QUANTITY
            }
            return SalesParseResult(failure = failure)
        }

        // indexOfFirst yields -1 for a missing heading; either the code or the product column may
        // be absent, and a -1 column reads as an empty cell below.
        val codeCol = header.indexOfFirst { isCodeHeading(it) }
        val productCol = header.indexOfFirst { isProductHeading(it) }
        val qtyCol = header.indexOfFirst { isQtyHeading(it) }
        // The value column is optional; when it is absent, per-line values and the gross total are
        // returned as null.
        val valueCol = header.indexOfFirst { it.contains("gross") || it.contains("amount") || it.contains("value") }

        // Report period from rows above the header, e.g. "(1 Jun 2026 - 7 Jun 2026)"; the last match wins.
        var periodStart: LocalDate? = null
        var periodEnd: LocalDate? = null
        for (r in cells.take(headerIdx)) {
            val m = periodRx.find(r.joinToString(" ")) ?: continue
            // A date that fails to parse becomes null instead of aborting the parse; a later
            // matching row overwrites both dates.
            periodStart = runCatching { LocalDate.parse(m.groupValues[1] + " " + m.groupValues[2], dayMonthYear) }.getOrNull()
            periodEnd = runCatching { LocalDate.parse(m.groupValues[3] + " " + m.groupValues[4], dayMonthYear) }.getOrNull()
        }

        // Lookups for matching a sales row to a product.
        // Precedence: product code, normalised name, alias; unmatched rows are skipped.
        val codeMap = products.associateBy { it.code.lowercase() }
        // When products share a key, in this map or the code map, associateBy keeps the last one
        // listed.
        val nameMap = products.associateBy { normName(it.name) }
        // Aliases map to product ids and are resolved through byId, so an alias whose id belongs
        // to no product gives no match.
        val aliasMap = aliases.associate { normName(it.alias) to it.productId }
        val byId = products.associateBy { it.id }

        // value holds cents; rows holds the 1-based input row numbers that fed the total.
        data class Agg(var qty: Long = 0L, var value: Long = 0L, val rows: MutableList<Int> = ArrayList())

        val agg = LinkedHashMap<String, Agg>() // productId -> qty, value, rows
        val skipped = mutableListOf<SkippedRow>()
        var readable = 0
        var grossTotal = 0L

        for ((i, r) in cells.withIndex()) {
            // Row numbers count from the top of the input, including rows above the header.
            val ln = i + 1
            // Rows up to the header and blank rows are not counted as read.
            if (i <= headerIdx) continue
            if (r.none(String::isNotEmpty)) continue
            val code = if (codeCol >= 0) r.getOrElse(codeCol) { "" } else ""
            val name = if (productCol >= 0) r.getOrElse(productCol) { "" } else ""
            val qtyVal = if (qtyCol >= 0) r.getOrElse(qtyCol) { "" } else ""
            // A row with no quantity is dropped without being counted when it is blank, when any
            // cell mentions "total", or when its name cell is a date subheading.
            if (qtyVal.isEmpty()) {
                if (name.isEmpty() && code.isEmpty()) continue                 // blank row
                if (r.joinToString(" ").contains("total", ignoreCase = true) || isDateRow(name)) continue
            }
            // Counts every row that reaches matching, including rows that are skipped afterwards.
            readable += 1

            val product =
                (if (code.isNotEmpty()) codeMap[code.lowercase()] else null)
                    ?: (if (name.isNotEmpty()) nameMap[normName(name)] else null)
                    ?: (if (name.isNotEmpty()) aliasMap[normName(name)]?.let { byId[it] } else null)

            if (product == null) {
                skipped += SkippedRow(ln, name.ifEmpty { code.ifEmpty { "(blank)" } }, "Not in the product list")
                continue
            }
            if (!product.active) {
                skipped += SkippedRow(ln, product.name, "Product is inactive")
                continue
            }

            if (qtyVal.isEmpty()) {
                skipped += SkippedRow(ln, product.name, "Quantity is blank")
                continue
            }
            // Commas are removed first, so "1,200" gives 1200; "3.00" strips to scale 0 and is
            // accepted as 3, while "2.5" and negative values are rejected.
            val qty = qtyVal.replace(",", "").toBigDecimalOrNull()
            if (qty == null || qty.signum() < 0 || qty.stripTrailingZeros().scale() > 0) {
                skipped += SkippedRow(ln, product.name, "“$qtyVal” is not a whole number")
                continue
            }
            val units = qty.toLong()
            if (units == 0L) {
                skipped += SkippedRow(ln, product.name, "Quantity is 0")
                continue
            }

            // Every character except digits and dots is removed, so "$1,234.5" becomes 1234.5 and
            // then 123450 cents; an unparseable or blank cell counts as 0.
            val cents = if (valueCol >= 0) {
                r.getOrElse(valueCol) { "" }.replace(Regex("[^\\d.]"), "").toBigDecimalOrNull()
                    ?.movePointRight(2)?.toLong() ?: 0L
            } else 0L
            grossTotal += cents

            val a = agg.getOrPut(product.id) { Agg() }
            a.qty += units
            a.value += cents
            a.rows += ln
        }

        val lines = agg.map { (pid, v) ->
            UploadLine(pid, v.qty, if (valueCol >= 0) v.value else null, v.rows)
        }
        // EMPTY is reported only when nothing below the header was read, matched or skipped.
        val failure = if (readable == 0 && agg.isEmpty() && skipped.isEmpty()) SalesFileFailure.EMPTY else null
        return SalesParseResult(
            lines = lines,
            skipped = skipped,
            readableRows = readable,
            periodStart = periodStart,
            periodEnd = periodEnd,
            grossCents = if (valueCol >= 0) grossTotal else null,
            failure = failure,
        )
    }
}
