package com.elvazo.stock.api

import com.elvazo.stock.model.PaymentMethod
import kotlinx.serialization.Serializable

/**
 * Wire shape for a single repayment entry.
 *
 * @property creditSaleId Id of the credit sale this repayment applies to.
 * @property locationId Location the repayment was recorded at.
 * @property creditDay Business day of the original credit sale.
 * @property at Timestamp the repayment was recorded at.
 * @property amount Amount the customer paid back.
 * @property method Payment method used for the repayment.
 * @property by Id of the operator that recorded the repayment.
 * @property note Free-text note, empty when not provided.
 */
@Serializable
public data class RepaymentLine(
  val creditSaleId: String,
  val locationId: String,
  val creditDay: String,
  val at: String,
  val amount: Long,
  val method: PaymentMethod,
  val by: String,
  val note: String = "",
)
