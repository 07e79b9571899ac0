package com.elvazo.stock.app.core

import com.elvazo.stock.api.apiJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Reified T picks the serializer at the call site, using apiJson's shared settings.
 */
inline fun <reified T> body(value: T): JsonElement = apiJson.encodeToJsonElement(value)
