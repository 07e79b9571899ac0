package com.elvazo.stock.api

import com.elvazo.stock.model.PaymentMethod
import kotlinx.serialization.Serializable

/** A payment recorded against a credit sale. */
@Serializable
data class CreditPaymentRecord(val creditSaleId: String, val paymentId: String, val amount: Long, val method: PaymentMethod, val note: String = "")
