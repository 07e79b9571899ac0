package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/** One counted product line. */
@Serializable
data class CountLine(
    val productId: String,
    val expected: Long,
    val counted: Long,
    val damaged: Long = 0,
    val expired: Long = 0,
    val note: String = ""
)
