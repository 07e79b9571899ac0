package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/** A single product's row in the balance report: brought forward, stock in, stock out and balance. */
@Serializable
data class BalanceReportRow(
    val productId: String,
    val broughtForward: Long,
    val received: Long,
    val out: Long,
    val balance: Long,
)
