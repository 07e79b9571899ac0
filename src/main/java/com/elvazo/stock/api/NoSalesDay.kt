/*
 * Serializable pairing of a location id with a day, both plain strings.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class NoSalesDay(
    val locationId: String,
    val day: String,
)
