package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What kind of sale a sales or charge document books, with its display label. */
@Serializable
enum class SaleCategory(val label: String) {
    @SerialName("customer_sale") CUSTOMER_SALE("Customer sale"),
    @SerialName("pos_sale")      POS_SALE("POS sale"),
    @SerialName("theft")         THEFT("Theft"),
    @SerialName("paid_for")      PAID_FOR("Paid for"),
    @SerialName("written_off")   WRITTEN_OFF("Written off"),
}
