package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/** A row of a sales file that was not booked: its 1-based row number, the text shown and why. */
@Serializable
data class SkippedRow(val row: Int, val text: String, val reason: String)
