/*
 * Serializable per-product received and damaged quantities; damaged defaults to zero.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ReceiveLine(val productId: String, val received: Long, val damaged: Long = 0)
