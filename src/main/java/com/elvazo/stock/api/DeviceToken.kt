package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default settings, a platform left at "android" is not written to
 * JSON.
 */
@Serializable
data class DeviceToken(
    val token: String,
    val platform: String = "android",
)
