package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/** A product line's quantity change, [from] one value [to] another. */
@Serializable
data class LineChange(val productId: String, val from: Long, val to: Long)
