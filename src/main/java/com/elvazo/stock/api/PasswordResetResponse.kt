package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/** Respuesta de reset de password. Contiene la clave provisoria. */
@Serializable
data class PasswordResetResponse(
    val temporaryPassword: String,
)
