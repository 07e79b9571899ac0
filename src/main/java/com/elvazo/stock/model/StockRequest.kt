package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * A request to move stock lines from one location to another.
 */
@Serializable
data class StockRequest(
    val id: String,
    val fromId: String,
    val toId: String,
    val status: RequestStatus,
    val note: String = "",
    val createdAt: String,
    val createdBy: String,
    val lines: List<RequestLine>,
    val transferId: String? = null,
    val fulfilledAt: String? = null,
    val editedAt: String? = null,
    val deleted: Boolean = false,
    val seq: Long = 0,
)
