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
    /** Id de la categoría. */
    val categoryId: String,
    /** Nombre de la categoría. */
    val category: String,
    val unit: StockUnit,
    val price: Long? = null,
    val active: Boolean = true,
)
