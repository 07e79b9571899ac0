package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One operation in the outbox queue.
 */
@Serializable
data class PendingOp(
    val clientId: String,
    /** Creation order. */
    val ord: Long,
    val userId: String,
    val kind: String,
    /** The op's body as JSON. */
    val body: JsonElement,
    val createdAt: String,
    val status: String = "pending",
    val error: ApiError? = null,
    val serverSeq: Long? = null,
    val documentId: String? = null,
    val issueIds: List<String> = emptyList(),
    val effects: Effects = Effects(),
    /** Temporary id of the entity. */
    val tempId: String? = null,
    val label: String = "",
)
