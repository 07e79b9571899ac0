package com.elvazo.stock.api

import kotlinx.serialization.Serializable

// リクエストの依頼先・明細・備考を書き換える内容。
@Serializable
data class RequestEdit(
    val requestId: String,
    val to: String,
    val lines: List<LineInput>,
    val note: String = ""
)
