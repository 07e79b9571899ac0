package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The state of one shift's reconciliation.
 *
 * @property label  Human-readable name of the status.
 */
@Serializable
enum class FinanceStatus(val label: String) {
    /**
     * The figures have not been provided yet.
     */
    @SerialName("awaiting") AWAITING("Awaiting figures"),

    /**
     * The figures balance.
     */
    @SerialName("balanced") BALANCED("Balanced"),

    /**
     * A shortage or excess exists.
     */
    @SerialName("discrepancy") DISCREPANCY("Discrepancy"),

    /**
     * A discrepancy has been resolved with a [FinanceOutcome].
     */
    @SerialName("resolved") RESOLVED("Resolved"),
}
