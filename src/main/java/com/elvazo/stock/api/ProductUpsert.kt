/*
 * Serializable product payload whose id, price and active fields may be omitted, decoding as null,
 * null and true respectively.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.StockUnit
import kotlinx.serialization.Serializable

@Serializable
data class ProductUpsert(
    val id: String? = null,
    val code: String,
    val name: String,
    val categoryId: String,
    val unit: StockUnit,
    val price: Long? = null,
    val active: Boolean = true,
)
