/*
 * Issue states are written to and read from the wire by their snake_case SerialName strings, so
 * renaming a constant keeps stored values readable.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lifecycle status of an issue. */
@Serializable
enum class IssueStatus {
    @SerialName("open") OPEN,
    @SerialName("pending_replacement") PENDING_REPLACEMENT,
    @SerialName("awaiting_stock") AWAITING_STOCK,
    @SerialName("resolved") RESOLVED,
}
