package com.elvazo.stock.api

import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Outcome
import kotlinx.serialization.Serializable

/** Resolution of an issue: its [outcome], quantity and optional charge, location and condition details. */
@Serializable
data class IssueResolve(
    val issueId: String,
    val outcome: Outcome,
    val qty: Long,
    val chargedToPersonId: String? = null,
    val chargedToName: String? = null,
    val amount: Long? = null,
    val locationId: String? = null,
    val condition: Condition? = null,
    val remarks: String,
    val photo: String? = null,
)
