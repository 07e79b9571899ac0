package com.elvazo.stock.app.ui

// ── Model of the activity screen.
data class ActivityModel(
    val root: Boolean,
    val chips: List<Chip>,
    val filters: List<FilterBtn>,
    val onClear: (() -> Unit)?,
    val note: String,
    val rows: List<TxRow>,
    val discRows: List<DiscRow>?,
    val emptyTitle: String,
    val emptySub: String
)
