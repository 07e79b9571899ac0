/*
 * Serializable request to create a receipt; reference, photo and remarks have defaults, so input
 * may omit them.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptCreate(
    val locationId: String,
    val manufacturerId: String,
    val reference: String = "",
    val lines: List<LineInput>,
    val deliveryNotePhoto: String? = null,
    val remarks: String = "",
)
