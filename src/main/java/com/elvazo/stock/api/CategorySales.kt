package com.elvazo.stock.api

import com.elvazo.stock.model.SaleCategory
import kotlinx.serialization.Serializable

/** Sales aggregated by [category]. */
@Serializable
data class CategorySales(
    val category: SaleCategory,
    val records: Int,
    val amount: Long,
    /** How many of these records have no amount. */
    val noAmount: Int = 0,
)
