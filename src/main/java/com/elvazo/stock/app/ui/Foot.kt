package com.elvazo.stock.app.ui

/**
 * Нижний бар.
 *
 * Слоты:
 * - [primary]   — главная кнопка
 * - [secondary] — вторая кнопка (опц.)
 * - [sumK]/[sum] — подпись суммы и её значение
 * - [err]       — текст ошибки
 */
data class Foot(
    val primary: FootBtn,
    val secondary: FootBtn? = null,
    val sumK: String = "",
    val sum: String = "",
    val err: String = "",
)
