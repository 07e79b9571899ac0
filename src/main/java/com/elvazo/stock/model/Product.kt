package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Stores category id and name together; missing price decodes as null.
 */
@Serializable
data class Product(
    val id: String,
    val code: String,
    val name: String,
    /** Id of the category. */
    val categoryId: String,
    /** Name of the category. */
    val category: String,
    val unit: StockUnit,
    val price: Long? = null,
    val active: Boolean = true,
)
