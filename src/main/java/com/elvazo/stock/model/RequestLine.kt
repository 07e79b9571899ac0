/*
 * Serializable pair of a product id and a requested quantity.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestLine(
    val productId: String,
    val qty: Long
)
