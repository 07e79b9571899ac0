/*
 * Carries the texts, optional Pill, quantity colour and tap callback for one row.
 */
package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

data class InvRow(
    val name: String,
    val sub: String,
    val flag: Pill?,
    val qty: String,
    val qtyColor: Color,
    val onTap: () -> Unit,
)
