package com.elvazo.stock.app.ui

/** State of the day-check password prompt. */
data class DayCheckState(
    val pw: String = "",
    val show: Boolean = false,
    val err: String = "",
    val busy: Boolean = false,
)
