package com.elvazo.stock.app.ui

/** Model of the inventory screen. */
data class InventoryModel(
    val root: Boolean,                 // root mode
    val location: String?,             // location heading, may be absent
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
