package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/** A payment recorded against a credit. */
@Serializable
data class CreditPayment(
    val id: String,
    val at: String,
    val amount: Long,
    val method: PaymentMethod,
    val by: String,
    val note: String = ""
)
