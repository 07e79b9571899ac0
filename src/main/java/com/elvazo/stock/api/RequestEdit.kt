package com.elvazo.stock.api

import kotlinx.serialization.Serializable

// What an edit rewrites in a request: its destination, lines and note.
@Serializable
data class RequestEdit(
    val requestId: String,
    val to: String,
    val lines: List<LineInput>,
    val note: String = ""
)
