package com.elvazo.stock.rules

import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.UploadLine

/**
 * Holds the movements, the uploaded lines and excess amounts keyed by product id.
 */
data class SalesApplyResult(
    val movements: List<Movement>,
    val lines: List<UploadLine>,
    val excess: Map<String, Long>,
)
