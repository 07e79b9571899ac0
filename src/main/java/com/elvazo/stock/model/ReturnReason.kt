package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a shop sends stock back to the warehouse, with a display label and the [Condition] the
 * stock travels in.
 */
@Serializable
enum class ReturnReason(val label: String, val condition: Condition) {
    @SerialName("damaged") DAMAGED("Damaged", Condition.DAMAGED),
    @SerialName("expired") EXPIRED("Expired", Condition.EXPIRED),
    @SerialName("excess")  EXCESS("Excess stock", Condition.GOOD),
}
