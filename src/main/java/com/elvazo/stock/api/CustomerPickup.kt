package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/** Details of a customer pickup. */
@Serializable
data class CustomerPickup(
    val customerName: String,
    val customerPhone: String,
    val receipt: String,                  // receipt number
    val receiptPhoto: String? = null,     // receipt photo
    val goodsPhoto: String? = null,       // goods photo
)
