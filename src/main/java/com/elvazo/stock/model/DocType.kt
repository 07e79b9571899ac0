/*
 * Enumerates stock document kinds, each serialized under a short lowercase name and carrying a
 * code prefix and a display label; two properties group kinds into sales and deliveries.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DocType(val prefix: String, val label: String) {
    @SerialName("receipt") RECEIPT("IN", "Manufacturer receipt"),
    @SerialName("transfer") TRANSFER("TR", "Transfer"),
    /**
     * Shares the TR prefix with TRANSFER, so the prefix alone does not identify the kind.
     */
    @SerialName("wtransfer") WTRANSFER("TR", "Warehouse transfer"),
    @SerialName("return") RETURN("RET", "Return"),
    @SerialName("customer") CUSTOMER("CS", "Customer sale"),
    @SerialName("custret") CUSTRET("CR", "Customer return"),
    @SerialName("sales") SALES("SL", "Sales upload"),
    @SerialName("charge") CHARGE("CH", "Charge sale"),
    @SerialName("preorder") PREORDER("PS", "Pre-order supplied"),
    @SerialName("adjustment") ADJUSTMENT("ADJ", "Adjustment");

    val isSale get() = this == CUSTOMER || this == SALES || this == CHARGE
    val isDelivery get() = this == TRANSFER || this == WTRANSFER || this == RETURN
}
