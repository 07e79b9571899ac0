/*
 * Stock condition states, each carrying a human-readable display label.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Condition(val label: String) {
    /**
     * Encoded as the SerialName string, not the label or constant name.
     */
    @SerialName("good") GOOD("Good"),
    @SerialName("damaged") DAMAGED("Damaged"),
    @SerialName("expired") EXPIRED("Expired"),
    @SerialName("held") HELD("Held"),
}
