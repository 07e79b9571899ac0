/*
 * Carries the fields needed to record a customer return, decoded through kotlinx.serialization.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.CustomerReturnReason
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be left out of incoming data, but every other property must be
 * present when decoding.
 */
@Serializable
data class CustomerReturnCreate(
  val locationId: String,
  val customerName: String,
  val customerPhone: String,
  val originalInvoice: String = "",
  val reason: CustomerReturnReason,
  val lines: List<LineInput>,
  val refundIssued: Boolean,
  val goodsPhoto: String? = null,
  val refundPhoto: String? = null,
  val remarks: String = "",
)
