/*
 * Serializable stock quantity for one location, product and condition combination.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Balance(val locationId: String, val productId: String, val condition: Condition, val qty: Long)
