package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * An issue raised against a product at a location, with its quantities,
 * resolution details, attachments and history.
 */
@Serializable
data class Issue(
    // capture
    val id: String,
    val kind: IssueKind,
    val status: IssueStatus,
    val locationId: String,
    val fromId: String? = null,
    val toId: String? = null,
    val productId: String,
    val sourceDocId: String? = null,
    // delivery
    val waybill: String? = null,
    val vehicle: String? = null,
    val driver: String? = null,
    val escorts: List<String> = emptyList(),
    // quantity
    val sent: Long = 0,
    val received: Long = 0,
    val damaged: Long = 0,
    val qty: Long,
    val over: Boolean = false,
    val condition: Condition = Condition.GOOD,
    // resolution
    val resolvedQty: Long = 0,
    val owed: Long = 0,
    val raisedAt: String,
    val raisedBy: String,
    val reason: String? = null,
    val remark: String = "",
    val source: String = "",
    val outcome: Outcome? = null,
    val resolutionNote: String? = null,
    val resolvedAt: String? = null,
    val resolvedBy: String? = null,
    // attachments
    val evidence: List<Evidence> = emptyList(),
    val history: List<HistoryEvent> = emptyList(),
    // Ids of the documents produced while resolving this issue.
    val resolutionDocIds: List<String> = emptyList(),
    val seq: Long = 0,
) {
    /**
     * Quantity still to resolve, floored at zero so resolving more than qty never yields a
     * negative count: qty 10 with resolvedQty 4 gives 6, with resolvedQty 12 gives 0. It has no
     * backing field, so it is recomputed on each read and not serialized.
     */
    val outstanding: Long get() = (qty - resolvedQty).coerceAtLeast(0)
}
