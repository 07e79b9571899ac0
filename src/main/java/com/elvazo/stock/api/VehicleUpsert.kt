/*
 * Serializable vehicle payload where only name is required; id, plate and active have defaults.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable data class VehicleUpsert(
    val id: String? = null,
    val name: String,
    val plate: String = "",
    val active: Boolean = true,
)
