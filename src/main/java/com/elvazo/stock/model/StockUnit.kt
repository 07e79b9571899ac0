package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One stock "unit of measure": a carton or a packet. */
@Serializable
enum class StockUnit(val short: String, val singular: String, val plural: String, val label: String) {
    /**
     * Serialized by its short code, so renaming a constant leaves stored data readable.
     */
    @SerialName("ctn") CARTON("ctn", "carton", "cartons", "Carton"),
    @SerialName("pkt") PACKET("pkt", "packet", "packets", "Packet"),
}
