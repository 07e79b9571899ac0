/*
 * Serializable record pairing a client id, kind string and creation time with an untyped JSON
 * body.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * No field has a default, so each must be present; body stays a raw JsonElement here.
 */
@Serializable
data class SyncOp(
    val clientId: String,
    val kind: String,
    val body: JsonElement,
    val createdAt: String,
)
