/*
 * Serializable per-operation result: a status string plus optional sequence, document id and
 * error, with issue ids defaulting to empty.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class SyncOpResult(
    val clientId: String,
    val status: String,
    val seq: Long? = null,
    val documentId: String? = null,
    val issueIds: List<String> = emptyList(),
    val error: ApiError? = null,
)
