package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Another name for a [Product].
 */
@Serializable
data class ProductAlias(
    val alias: String,
    val productId: String,
)
