package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * With apiJson's encodeDefaults, a platform left at "android" is still written to
 * JSON.
 */
@Serializable
data class DeviceToken(
    val token: String,
    val platform: String = "android",
)
