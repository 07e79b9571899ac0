/*
 * Holds one stock count at a location as a serializable record, with its counted lines and linked
 * issue ids.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Because issueIds and seq have defaults, decoding accepts input without them and fills in an
 * empty list and 0.
 */
@Serializable
data class StockCount(
    val id: String,
    val locationId: String,
    val countedAt: String,
    val submittedAt: String,
    val by: String,
    val lines: List<CountLine>,
    val issueIds: List<String> = emptyList(),
    val seq: Long = 0,
)
