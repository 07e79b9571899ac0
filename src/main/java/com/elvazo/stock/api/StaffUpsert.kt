/*
 * Serializable payload holding one staff member's name, contact details, role, location list and
 * active flag.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.Role
import kotlinx.serialization.Serializable

/**
 * On decoding, an absent id, phone, locations or active field takes its default value.
 */
@Serializable
data class StaffUpsert(
    val id: String? = null,
    val name: String,
    val email: String,
    val phone: String = "",
    val role: Role,
    val locations: List<String> = emptyList(),
    val active: Boolean = true,
)
