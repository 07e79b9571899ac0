/*
 * Serializable reconciliation result for one location and period, carrying count summaries,
 * product rows and a sales flag.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationResponse(
    val locationId: String,
    val from: String,
    val to: String,
    val counts: List<CountSummary>,
    val hasSales: Boolean,
    val products: List<ReconciliationRow>,
    val openIssueIds: List<String> = emptyList(),
    val uploadIds: List<String> = emptyList()
)
