/*
 * Request state, serialized by its lowercase SerialName: open or fulfilled.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequestStatus {
    @SerialName("open") OPEN,
    @SerialName("fulfilled") FULFILLED,
}
