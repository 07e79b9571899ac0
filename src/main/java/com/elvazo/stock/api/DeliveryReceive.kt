/*
 * Serializable payload holding a document id, its receive lines, and optional reason, remarks and
 * offloading photo.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.ReceiveReason
import kotlinx.serialization.Serializable

/**
 * Reason, remarks and photo have defaults, so input that omits them still decodes.
 */
@Serializable
data class DeliveryReceive(
    val documentId: String,
    val lines: List<ReceiveLine>,
    val reason: ReceiveReason? = null,
    val remarks: String = "",
    val offloadingPhoto: String? = null,
)
