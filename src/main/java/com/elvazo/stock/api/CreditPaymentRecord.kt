package com.elvazo.stock.api

import com.elvazo.stock.model.PaymentMethod
import kotlinx.serialization.Serializable

/** قيد دفعة على بيع آجل. */
@Serializable
data class CreditPaymentRecord(val creditSaleId: String, val paymentId: String, val amount: Long, val method: PaymentMethod, val note: String = "")
