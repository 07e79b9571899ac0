/*
 * Serializable pair of a product identifier and a quantity for one line.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class LineInput(
    val productId: String,
    val qty: Long,
)
