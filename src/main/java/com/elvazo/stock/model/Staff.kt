/*
 * Serializable staff record with contact details, a role, assigned locations and account status
 * flags.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class Staff(
    val id: String,
    val name: String,
    val email: String,
    val phone: String = "",
    val role: Role,
    val locations: List<String> = emptyList(),
    val active: Boolean = true,
    val mustChangePassword: Boolean = false,
)
