package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A staff member's role, with its display label. JSON stores the SerialName values. */
@Serializable
enum class Role(val label: String) {
    @SerialName("admin")            ADMIN("Admin"),
    @SerialName("warehouse_keeper") WAREHOUSE_KEEPER("Warehouse keeper"),
    @SerialName("shop_keeper")      SHOP_KEEPER("Shop keeper"),
    @SerialName("cashier")          CASHIER("Cashier"),
}
