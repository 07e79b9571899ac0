/*
 * Constants serialize under their snake_case SerialName, so renaming a Kotlin constant keeps
 * stored data readable, but changing a SerialName does not.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a received quantity differs from what was expected.
 */
@Serializable
enum class ReceiveReason(val label: String) {
    @SerialName("short_on_arrival") SHORT_ON_ARRIVAL("Short on arrival"),
    @SerialName("more_than_expected") MORE_THAN_EXPECTED("More than expected"),
    @SerialName("wrong_product") WRONG_PRODUCT("Wrong product delivered"),
    @SerialName("damaged_in_transit") DAMAGED_IN_TRANSIT("Damaged in transit"),
}
