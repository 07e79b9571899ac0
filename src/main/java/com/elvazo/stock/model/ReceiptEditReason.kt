package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a received delivery is being corrected.
 *
 * Each carries a display [label] and a one-line [hint].
 */
@Serializable
enum class ReceiptEditReason(val label: String, val hint: String) {
    @SerialName("logging_mistake") LOGGING_MISTAKE(
        "Logging mistake",
        "Wrong quantity was entered at receipt"
    ),
    @SerialName("discrepancy_resolved") DISCREPANCY_RESOLVED(
        "Discrepancy resolved",
        "Correction agreed after investigation"
    ),
    @SerialName("manufacturer_adjustment") MANUFACTURER_ADJUSTMENT(
        "Manufacturer adjustment",
        "Supplier confirmed a different quantity"
    ),
}
