/*
 * Serializable body for creating a request; the note may be left out of input because it has a
 * default.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestCreate(
    val from: String,
    val to: String,
    val lines: List<LineInput>,
    val note: String = ""
)
