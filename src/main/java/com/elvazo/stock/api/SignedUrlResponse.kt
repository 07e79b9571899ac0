/*
 * Serializable response wrapping one URL string, read or written through kotlinx.serialization.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrlResponse(
    val url: String,
)
