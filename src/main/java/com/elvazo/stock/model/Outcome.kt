package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resolution of an issue, with its display label. */
@Serializable
enum class Outcome(val label: String) {
    /**
     * The SerialName strings are the encoded values; renaming a constant keeps the encoding, but
     * changing a SerialName stops existing data from decoding.
     */
    @SerialName("error") ERROR("Error"),
    @SerialName("product_replaced") PRODUCT_REPLACED("Product replaced"),
    @SerialName("product_found") PRODUCT_FOUND("Product found"),
    @SerialName("theft") THEFT("Theft"),
    @SerialName("paid_for") PAID_FOR("Paid for"),
    @SerialName("written_off") WRITTEN_OFF("Written off"),
    @SerialName("sender_sent_extra") SENDER_SENT_EXTRA("Sender sent extra"),
    @SerialName("accepted") ACCEPTED("Accepted"),
    @SerialName("count_error") COUNT_ERROR("Count error"),
    @SerialName("return_to_sender") RETURN_TO_SENDER("Return to sender"),
    @SerialName("restored") RESTORED("Restored to good stock"),
    @SerialName("replaced_by_manufacturer") REPLACED_BY_MANUFACTURER("Replaced by manufacturer"),
    @SerialName("preorder") PREORDER("Pre-order");

    /** True for the outcomes that are charged: theft, paid for, written off. */
    val isCharge: Boolean
        get() = this == THEFT ||
            this == PAID_FOR ||
            this == WRITTEN_OFF

    /** The [SaleCategory] matching this outcome, or null if there is none. */
    fun getSaleCategory(): SaleCategory? = when (this) {
        // Only the three outcomes that isCharge accepts map to a category; keep both lists in
        // step.
        THEFT       -> SaleCategory.THEFT
        PAID_FOR    -> SaleCategory.PAID_FOR
        WRITTEN_OFF -> SaleCategory.WRITTEN_OFF
        else        -> null
    }
}
