package com.elvazo.stock.api

import com.elvazo.stock.model.StockUnit
import kotlinx.serialization.Serializable

/** One row of the product import. */
@Serializable
data class ProductImportRow(val row: Int, val action: String, val name: String,
    val productId: String? = null, val code: String = "", val category: String = "",
    val unit: StockUnit? = null, val price: Long? = null, val active: Boolean = true,
    val changes: List<String> = emptyList(), val reason: String = "", val similar: String = "",
)
