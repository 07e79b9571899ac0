package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * One row of a record's history: when it happened ([at]), who did it ([by])
 * and a short summary ([text]).
 */
@Serializable
data class HistoryEvent(
    val at: String,
    val by: String,
    val text: String,
)
