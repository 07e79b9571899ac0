package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Through apiJson this serializes with keys alias and product_id.
 */
@Serializable
data class AliasCreate(
    val alias: String,
    val productId: String,
)
