/*
 * Serializable record pairing a location, product and condition with a Long delta.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Movement(
    val locationId: String,
    val productId: String,
    val condition: Condition,
    val delta: Long,
)
