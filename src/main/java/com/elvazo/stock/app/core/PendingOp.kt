package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Una operación de la cola outbox.
 */
@Serializable
data class PendingOp(
    val clientId: String,
    /** orden de creación. */
    val ord: Long,
    val userId: String,
    val kind: String,
    /** cuerpo de la op en JSON */
    val body: JsonElement,
    val createdAt: String,
    val status: String = "pending",
    val error: ApiError? = null,
    val serverSeq: Long? = null,
    val documentId: String? = null,
    val issueIds: List<String> = emptyList(),
    val effects: Effects = Effects(),
    /** id temporal de la entidad */
    val tempId: String? = null,
    val label: String = "",
)
