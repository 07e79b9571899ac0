/*
 * Serializable summary of one count: its id, location, time, who made it, and integer tallies of
 * products and variances.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class CountSummary(
    val id: String,
    val locationId: String,
    val countedAt: String,
    val by: String,
    val products: Int,
    val variances: Int
)
