package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Eine Listenzeile mit Art- und Status-Pill, Titel, farbiger Variante,
 * Route und Zeit.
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
