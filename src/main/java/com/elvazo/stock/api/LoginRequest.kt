/*
 * Serializable pair of email and password strings, both required.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
