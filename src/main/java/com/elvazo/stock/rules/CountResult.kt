/*
 * Pairs per-line count outcomes with the stock movements the count produced.
 */
package com.elvazo.stock.rules

import com.elvazo.stock.model.Movement

data class CountResult(
    val lines: List<CountLineResult>,
    val movements: List<Movement>,
)
