/*
 * Describes one person's name, phone, type, active flag and optional id as a serializable payload.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.PersonType
import kotlinx.serialization.Serializable

/**
 * When decoding, missing id, phone or active fields take their declared defaults.
 */
@Serializable
data class PersonUpsert(
    val id: String? = null,
    val name: String,
    val phone: String = "",
    val type: PersonType,
    val active: Boolean = true,
)
