package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a customer is returning an item, with a display label and the
 * [Condition] the returned item is taken back in.
 */
@Serializable
enum class CustomerReturnReason(val label: String, val condition: Condition) {
    /**
     * Stored data uses the SerialName strings, so changing one stops existing entries from
     * decoding.
     */
    @SerialName("damaged")          DAMAGED("Damaged", Condition.DAMAGED),
    @SerialName("expired")          EXPIRED("Expired", Condition.EXPIRED),
    /**
     * Only these two reasons take the item back as GOOD.
     */
    @SerialName("wrong_product")    WRONG_PRODUCT("Wrong product", Condition.GOOD),
    @SerialName("changed_mind")     CHANGED_MIND("Customer changed mind", Condition.GOOD);
}
