/*
 * Holds one product's stock quantities for a reconciliation, as a kotlinx-serializable value.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so counted and variance stay null.
 */
@Serializable
data class ReconciliationRow(
    val productId: String,
    val broughtForward: Long,
    val inQty: Long,
    val sold: Long,
    val soldByCategory: Map<String, Long> = emptyMap(),
    val out: Long,
    val expected: Long,
    val counted: Long? = null,
    val variance: Long? = null,
    val pendingSold: Long = 0,
    val undelivered: Long = 0
)
