package com.elvazo.stock.app.ui

/** A bar button; dim: muted, danger: a dangerous action. */
data class FootBtn(
    val label: String,
    val onTap: () -> Unit,
    val dim: Boolean = false,
    val danger: Boolean = false,
)
