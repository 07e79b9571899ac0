package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/**
 * A list row with kind and status pills, title, coloured variance,
 * route and time.
 */
data class DiscRow(
    val id: String,
    val kind: Pill,
    val status: Pill,
    val title: String,
    val vari: String,
    val variColor: Color,
    val route: String,
    val time: String,
    val onTap: () -> Unit,
)
