/*
 * Serializable delete body carrying only the id of the request to remove.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestDelete(
    val requestId: String
)
