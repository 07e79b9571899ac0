/*
 * Holds the shared JSON setup that maps camelCase properties to snake_case keys.
 */
package com.elvazo.stock.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

val apiJson = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Extra keys in input are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
