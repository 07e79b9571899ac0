/*
 * Serializable vehicle record; plate defaults to empty and active to true when omitted.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    val id: String,
    val name: String,
    val plate: String = "",
    val active: Boolean = true
)
