/*
 * Carries one stock issue report as a kotlinx-serializable value.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.IssueKind
import kotlinx.serialization.Serializable

/**
 * Photo defaults to null, so serialized input may omit it.
 */
@Serializable
data class IssueReport(
    val kind: IssueKind,
    val locationId: String,
    val productId: String,
    val qty: Long,
    val remarks: String,
    val photo: String? = null
)
