package com.elvazo.stock.app.ui

/**
 * A transaction line shown in lists.
 * `time`: empty by default. `waiting`: false by default.
 */
data class TxRow(
    val id: String,
    val status: Pill,
    val route: String,
    val qty: String,
    val type: String,
    val cond: Pill?,
    val time: String = "",
    val waiting: Boolean = false,
    val onTap: () -> Unit,
)
