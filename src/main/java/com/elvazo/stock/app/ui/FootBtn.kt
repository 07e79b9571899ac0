package com.elvazo.stock.app.ui

/** Кнопка бара; dim — приглушённая, danger — опасное действие. */
data class FootBtn(
    val label: String,
    val onTap: () -> Unit,
    val dim: Boolean = false,
    val danger: Boolean = false,
)
