/*
 * Serializable money figures for one record, held as Long amounts; if expenseNote or creditSales
 * are missing from the input, they default to empty and zero.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceSubmit(
    val recordId: String,
    val cashDeposit: Long,
    val posDeposit: Long,
    val bankPayments: Long,
    val expenses: Long,
    val expenseNote: String = "",
    val cashAtHand: Long,
    val creditSales: Long = 0,
)
