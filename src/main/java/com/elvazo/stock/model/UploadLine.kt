/*
 * Serializable pairing of a product id and quantity; value and before default to null, rows to
 * empty.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadLine(
    val productId: String,
    val qty: Long,
    val value: Long? = null,
    val rows: List<Int> = emptyList(),
    val before: Long? = null
)
