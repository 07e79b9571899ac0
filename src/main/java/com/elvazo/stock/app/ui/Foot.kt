package com.elvazo.stock.app.ui

/**
 * The bottom bar.
 *
 * Slots:
 * - [primary]   — the main button
 * - [secondary] — a second button (optional)
 * - [sumK]/[sum] — the sum's caption and its value
 * - [err]       — error text
 */
data class Foot(
    val primary: FootBtn,
    val secondary: FootBtn? = null,
    val sumK: String = "",
    val sum: String = "",
    val err: String = "",
)
