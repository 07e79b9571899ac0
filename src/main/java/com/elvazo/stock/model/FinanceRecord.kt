package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * A finance record for one location over a period, grouping several uploads with the
 * entered figures, its status and the resolution details.
 */
@Serializable
data class FinanceRecord(
    val id: String,
    val locationId: String,
    val uploadIds: List<String>,
    val periodFrom: String,
    val periodTo: String,
    val totalSales: Long,
    val status: FinanceStatus,
    val createdAt: String,
    val figures: FinanceFigures? = null,
    val expectedCash: Long = 0,
    val difference: Long = 0,
    val creditSaleIds: List<String> = emptyList(),
    val submittedAt: String? = null,
    val submittedBy: String? = null,
    val outcome: FinanceOutcome? = null,
    val resolutionNote: String? = null,
    val resolvedAt: String? = null,
    val resolvedBy: String? = null,
    val history: List<HistoryEvent> = emptyList(),
    val seq: Long = 0
)
