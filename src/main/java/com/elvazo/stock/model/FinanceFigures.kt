package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * The cashier's declared till figures for a shift. Every amount defaults to zero
 * and the note defaults to empty.
 *
 * @property cashDeposit          Cash deposited to the bank.
 * @property posDeposit           Amount deposited through the Point-of-Sale terminal.
 * @property bankPayments         Payments made through the bank.
 * @property creditSales          Sales made on credit.
 * @property expenses             Expenses paid out.
 * @property expenseNote          Free-text note describing [expenses].
 * @property cashAtHand           Cash left at hand.
 */
@Serializable
data class FinanceFigures(
    val cashDeposit: Long = 0L,
    val posDeposit: Long = 0L,
    val bankPayments: Long = 0L,
    val creditSales: Long = 0L,
    val expenses: Long = 0L,
    val expenseNote: String = "",
    val cashAtHand: Long = 0L,
)
