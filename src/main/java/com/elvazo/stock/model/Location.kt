/*
 * Serializable stock location record; when decoding omits them, address defaults to empty,
 * supplierId to null, and active to true.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    val id: String,
    val code: String,
    val name: String,
    val kind: LocationKind,
    val address: String = "",
    val supplierId: String? = null,
    val active: Boolean = true,
)
