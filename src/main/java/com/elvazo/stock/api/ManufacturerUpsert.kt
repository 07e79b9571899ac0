/*
 * Serializable manufacturer record needing only a name; id defaults to null, and phone, address
 * and active have defaults.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ManufacturerUpsert(
    val id: String? = null,
    val name: String,
    val phone: String = "",
    val address: String = "",
    val active: Boolean = true,
)
