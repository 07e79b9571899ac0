/*
 * Serializable expense entry tying an integer amount and a note to a location and day.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseLine(
    val recordId: String,
    val locationId: String,
    val day: String,
    val amount: Long,
    val note: String,
)
