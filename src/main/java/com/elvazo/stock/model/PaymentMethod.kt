package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a payment was made, with its display label. */
@Serializable
enum class PaymentMethod(val label: String) {
    /**
     * Encoded by the lowercase SerialName, never by the constant name or label.
     */
    @SerialName("cash") CASH("Cash"),
    @SerialName("pos") POS("POS"),
    @SerialName("transfer") TRANSFER("Bank transfer")
}
