/*
 * Serializable result pairing a staff id with its temporary password string.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class StaffCreated(
    val id: String,
    val temporaryPassword: String,
)
