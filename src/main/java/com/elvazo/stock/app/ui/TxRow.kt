package com.elvazo.stock.app.ui

/**
 * Ligne de transaction affichée dans les listes.
 * `time` : vide par défaut. `waiting` : faux par défaut.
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
