package com.elvazo.stock.rules

/** One counted line's outcome. */
data class CountLineResult(
    val productId: String,
    val expected: Long,
    val counted: Long,
    val damaged: Long,
    val expired: Long,
    val note: String,
) {
    /** counted - expected. Negative = fewer counted than expected. */
    val variance: Long get() = counted - expected
}
