/*
 * Wraps one ApiError under an "error" key for JSON serialization.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(val error: ApiError)
