/*
 * Serializable record of a product's quantity and amount; noAmount defaults to false.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ProductSales(val productId: String, val qty: Long, val amount: Long, val noAmount: Boolean = false)
