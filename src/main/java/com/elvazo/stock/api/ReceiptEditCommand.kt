/*
 * Serializable request to edit a receipt document by id; no field has a default, so decoding
 * requires all four.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.ReceiptEditReason
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptEditCommand(
    val documentId: String,
    val lines: List<LineInput>,
    val reason: ReceiptEditReason,
    val remarks: String,
)
