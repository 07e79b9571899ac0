/*
 * One serializable correction record: timestamp, author, reason, remarks, per-line changes.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptEdit(
    val at: String,
    val by: String,
    val reason: ReceiptEditReason,
    val remarks: String,
    val changes: List<LineChange>
)
