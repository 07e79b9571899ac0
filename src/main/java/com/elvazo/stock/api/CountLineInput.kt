/*
 * Serializable line giving one product's counted, damaged and expired quantities, plus a note.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable data class CountLineInput(
    val productId: String,
    val counted: Long,
    val damaged: Long = 0L,
    val expired: Long = 0L,
    val note: String = "",
)
