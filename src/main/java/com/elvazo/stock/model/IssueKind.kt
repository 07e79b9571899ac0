package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The six issue kinds, grouped by family. The wire value is the snake_case
 * string ([SerialName]), which does not change if an enum constant is
 * renamed. [prefix] is the family prefix; [label] the display name.
 */
@Serializable
enum class IssueKind(val prefix: String, val label: String) {
    /**
     * These three share prefix "DS" and are exactly the kinds isDiscrepancy accepts, so a prefix
     * alone cannot tell them apart.
     */
    @SerialName("delivery") DELIVERY("DS", "Delivery"),
    @SerialName("count") COUNT("DS", "Stock count"),
    @SerialName("sales") SALES("DS", "Sales upload"),
    @SerialName("damage") DAMAGE("DM", "Damage"),
    @SerialName("expired") EXPIRED("DM", "Expired"),
    /**
     * FOUND is neither quarantine nor discrepancy; both flags are false for it.
     */
    @SerialName("found") FOUND("FD", "Product found"),
    ;

    /** Damaged or expired goods. */
    val isQuarantine: Boolean get() = this == DAMAGE || this == EXPIRED

    /** Delivery, count or sales mismatches. */
    val isDiscrepancy: Boolean get() = this == DELIVERY || this == COUNT || this == SALES
}
