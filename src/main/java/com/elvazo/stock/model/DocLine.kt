/*
 * Serializable document line: product, quantity, condition defaulting to GOOD, plus three nullable
 * optional values.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class DocLine(
    val productId: String,
    val qty: Long,
    val condition: Condition = Condition.GOOD,
    val received: Long? = null,
    val damaged: Long? = null,
    val amount: Long? = null
)
