package com.elvazo.stock.format

import com.elvazo.stock.model.StockUnit
import java.math.BigDecimal
import java.util.Locale

/**
 * Formatting rules the UI should always use, rather than platform defaults.
 *
 * - Numbers and naira use a single fixed locale style (US with comma grouping).
 * - Naira amounts are handled in kobo.
 */
object Fmt {
    /** U+2212 MINUS SIGN — uniform minus everywhere. */
    const val MINUS = "\u2212"

    fun n(v: Long): String {
        // The magnitude is formatted and the sign added separately, so negatives carry U+2212
        // rather than "-".
        val grouped = String.format(Locale.US, "%,d", kotlin.math.abs(v))
        return if (v < 0) MINUS + grouped else grouped
    }

    fun signed(v: Long): String {
        val text = n(v)
        return when {
            v > 0 -> "+$text"
            v < 0 -> text // text already carries MINUS
            else -> text
        }
    }

    /**
     * Only exactly 1 is singular; 0 and −1 take the plural.
     */
    fun unitWord(
        unit: StockUnit,
        qty: Long,
    ): String = if (qty == 1L) unit.singular else unit.plural

    /** Quantity followed by the unit's singular or plural word. */
    fun qty(
        v: Long,
        unit: StockUnit,
    ): String = "${n(v)} ${unitWord(unit, v)}"

    /** Quantity followed by the unit's short label. */
    fun qtyShort(
        v: Long,
        unit: StockUnit,
    ): String = "${n(v)} ${unit.short}"

    /**
     * Sums quantities per unit and joins them with " · ", or returns [empty]
     * when there is nothing to show.
     */
    fun totals(
        items: List<Pair<StockUnit, Long>>,
        empty: String = "Nothing added",
    ): String {
        // Insertion order keeps units in first-seen order, and repeated units are summed into one
        // entry.
        val grouped = LinkedHashMap<StockUnit, Long>()
        for ((unit, value) in items) {
            grouped[unit] = (grouped[unit] ?: 0L) + value
        }
        return if (grouped.isEmpty()) {
            empty
        } else {
            grouped.entries.joinToString(" · ") { (u, v) -> qty(v, u) }
        }
    }

    /** Naira, to the kobo. e.g. ₦1,250,000.00 / −₦40,000.00. */
    fun naira(kobo: Long): String {
        val abs = kotlin.math.abs(kobo)
        // 125000050 kobo splits into 1250000 and 50, giving ₦1,250,000.50.
        val whole = abs / 100
        val frac = abs % 100
        val grouped = String.format(Locale.US, "%,d.%02d", whole, frac)
        val out = "₦$grouped"
        return if (kobo < 0) MINUS + out else out
    }

    /** Whole naira, for dense rows and tiles. e.g. ₦1,250,000. */
    fun nairaWhole(kobo: Long): String {
        val whole =
            Math.round(kotlin.math.abs(kobo) / 100.0)
        val grouped = String.format(Locale.US, "%,d", whole)
        val out = "₦$grouped"
        // The minus is dropped when the amount rounds to ₦0, so "−₦0" never appears.
        return if (kobo < 0 && whole > 0) MINUS + out else out
    }

    /** Kobo as a naira text field's value, the inverse of parseNaira: 4800050 gives "48000.5". */
    fun nairaField(kobo: Long): String = BigDecimal.valueOf(kobo, 2).stripTrailingZeros().toPlainString()

    /**
     * Parses a naira text field to kobo. Accepts "250000", "250,000", "₦1,250.50".
     * Returns null when there is no number in the input.
     */
    fun parseNaira(text: String): Long? {
        // Minus signs are stripped too, so the result is never negative. "₦1,250.50" becomes
        // 125050, and digits past the kobo are truncated.
        val cleaned = text.replace(Regex("[^\\d.]"), "")
        if (cleaned.isEmpty()) return null
        return cleaned.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
    }
}
