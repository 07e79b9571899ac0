package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; apiJson still writes them when encoding.
 */
@Serializable
data class Manufacturer(
    val id: String,
    val name: String,
    val phone: String = "",
    val address: String = "",
    val active: Boolean = true,
)
