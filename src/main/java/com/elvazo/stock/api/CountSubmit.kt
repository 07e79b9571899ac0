/*
 * Serializable payload with one location's counted lines, a count time as a string, and an
 * optional photo that can be left out.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class CountSubmit(
    val locationId: String,
    val countedAt: String,
    val lines: List<CountLineInput>,
    val photo: String? = null
)
