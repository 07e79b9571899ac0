/*
 * Holds one filter button's caption, on state, optional icon and tap callback as immutable data.
 */
package com.elvazo.stock.app.ui

data class FilterBtn(
    val label: String,
    val on: Boolean,
    val icon: String?,
    val onTap: () -> Unit,
)
