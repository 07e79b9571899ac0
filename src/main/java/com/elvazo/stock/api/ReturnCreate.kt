/*
 * Holds the serializable input for creating a return.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.ReturnReason
import kotlinx.serialization.Serializable

/**
 * Decoding requires from, to, reason and lines; any omitted optional field takes its default of
 * null or an empty string.
 */
@Serializable
data class ReturnCreate(
    val from: String, val to: String,
    val reason: ReturnReason,
    val lines: List<LineInput>,
    val vehicleId: String? = null, val driverId: String? = null, val expiry: String = "",
    val photo: String? = null, val remarks: String = "",
)
