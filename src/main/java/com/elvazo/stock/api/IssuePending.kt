/*
 * Serializable data holder pairing an issue identifier with remarks; neither field may be null.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class IssuePending(
    val issueId: String,
    val remarks: String
)
