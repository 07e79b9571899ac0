/*
 * Carries an issue id and remarks; kotlinx decoding fails if either field is absent.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class IssueReopen(
    val issueId: String,
    val remarks: String
)
