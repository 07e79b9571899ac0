package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a discrepancy is resolved. Each outcome is marked as applying to a
 * shortage ([forShortage]), an excess ([forExcess]), or both.
 *
 * @property label        Human-readable name of the outcome.
 * @property forShortage  Whether this outcome applies to a shortage.
 * @property forExcess    Whether this outcome applies to an excess.
 */
@Serializable
enum class FinanceOutcome(
    val label: String,
    val forShortage: Boolean,
    val forExcess: Boolean,
) {
    /**
     * A counting mistake. Applies to both shortage and excess.
     */
    @SerialName("counting_error") COUNTING_ERROR("Counting error", true, true),

    /**
     * The shortage is paid by the cashier. Shortage-only.
     */
    @SerialName("cashier_pays") CASHIER_PAYS("Paid by cashier", true, false),

    /**
     * The shortage is written off. Shortage-only.
     */
    @SerialName("written_off") WRITTEN_OFF("Written off", true, false),

    /**
     * The excess is kept as income. Excess-only.
     */
    @SerialName("kept") KEPT("Kept as income", false, true),
}
