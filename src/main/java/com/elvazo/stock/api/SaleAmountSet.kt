/*
 * Serializable payload pairing a document id with a nullable amount; remarks may be omitted.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleAmountSet(
    val documentId: String,
    val amount:     Long?,
    val remarks:    String = "",
)
