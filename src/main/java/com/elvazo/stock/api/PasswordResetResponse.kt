package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/** Password reset response. Holds the temporary password. */
@Serializable
data class PasswordResetResponse(
    val temporaryPassword: String,
)
