package com.elvazo.stock.app.ui

/** Display data and callbacks for one row's extra count input. */
data class CountExtra(
    val title: String,
    val sub: String,
    val conds: List<Chip>,
    val value: String,
    val onValue: (String) -> Unit,
    val onMinus: () -> Unit,
    val onPlus: () -> Unit,
    val err: String,
)
