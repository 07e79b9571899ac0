/*
 * Serializable payload pairing access and refresh token strings with a Long expiresIn value and
 * the associated Staff user.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.Staff
import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val user: Staff,
)
