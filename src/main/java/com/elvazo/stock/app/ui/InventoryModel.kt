package com.elvazo.stock.app.ui

/** Модель экрана inventory. */
data class InventoryModel(
    val root: Boolean,                 // режим корня
    val location: String?,             // заголовок локации, может отсутствовать
    val onLocation: (() -> Unit)?,
    val q: String, val onQ: (String) -> Unit,
    val sortLabel: String, val onSort: () -> Unit,
    val chips: List<Chip>,
    val filters: List<FilterBtn>, val onClear: (() -> Unit)?,
    val note: String,
    val countLabel: String, val colLabel: String,
    val rows: List<InvRow>,
    val emptyTitle: String, val emptySub: String, val onClearSearch: () -> Unit,
)
