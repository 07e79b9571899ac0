package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/** بيانات استلام الزبون. */
@Serializable
data class CustomerPickup(
    val customerName: String,
    val customerPhone: String,
    val receipt: String,                  // رقم الإيصال
    val receiptPhoto: String? = null,     // صورة الإيصال
    val goodsPhoto: String? = null,       // صورة البضاعة
)
