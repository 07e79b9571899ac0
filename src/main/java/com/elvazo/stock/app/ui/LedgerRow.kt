package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** Model of a ledger row. */
data class LedgerRow(
    val route: String, val delta: String, val deltaColor: Color,
    val id: String, val time: String, val bal: String,
    val onTap: () -> Unit,
)
