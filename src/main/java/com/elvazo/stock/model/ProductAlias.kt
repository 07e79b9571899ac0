package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Nombre alternativo de un [Product].
 */
@Serializable
data class ProductAlias(
    val alias: String,
    val productId: String,
)
