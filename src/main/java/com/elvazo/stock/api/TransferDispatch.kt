package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Dispatch of a transfer request.
 *
 * @property from   source
 * @property to     destination
 * @property requestId the originating transfer request id
 * @property lines  lines to transfer
 */
@Serializable
data class TransferDispatch(
    val from: String,
    val to: String,
    val requestId: String? = null,
    val lines: List<LineInput>,
    val vehicleId: String = "",
    val driverId: String = "",
    val escortIds: List<String> = emptyList(),
    val vehiclePhoto: String? = null,
    val waybillPhoto: String? = null,
    val remarks: String = "",
    /** Optional customer pickup details. */
    val pickup: CustomerPickup? = null,
)
