/*
 * Serializable summary of a record count with short and over totals; outcome may be absent and
 * then defaults to null.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.FinanceOutcome
import kotlinx.serialization.Serializable

@Serializable
data class GapOutcome(
    val outcome: FinanceOutcome? = null,
    val records: Int,
    val short: Long,
    val over: Long,
)
