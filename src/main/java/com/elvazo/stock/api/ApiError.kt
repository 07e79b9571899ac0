package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * With apiJson, a null field is omitted and a missing one decodes as null.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val field: String? = null,
)
