/*
 * Serializable location payload with an optional id and an optional supplier reference.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.LocationKind
import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults: null id and supplier, empty address, active true.
 */
@Serializable
data class LocationUpsert(
    val id: String? = null,
    val name: String,
    val kind: LocationKind,
    val address: String = "",
    val supplierId: String? = null,
    val active: Boolean = true,
)
