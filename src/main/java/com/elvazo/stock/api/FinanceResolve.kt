/*
 * Serializable payload tying a record id to a FinanceOutcome and free-text remarks.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.FinanceOutcome
import kotlinx.serialization.Serializable

@Serializable
data class FinanceResolve(
    val recordId: String,
    val outcome: FinanceOutcome,
    val remarks: String,
)
