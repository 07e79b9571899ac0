/*
 * Serializable payload carrying one refresh token string.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * refreshToken has no default, so decoding fails when it is absent.
 */
@Serializable data class RefreshRequest(val refreshToken: String)
