package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * One credit sale. [amount] is what the customer owes; [payments] is the list of partial
 * payments toward that amount. Balance is computed at read time.
 */
@Serializable
data class CreditSale(
    val id: String,
    val locationId: String,
    /** Optional link to the [FinanceRecord] whose figures declared it. Null = manual entry. */
    val recordId: String? = null,
    /** The day the credit was given. */
    val date: String,
    /** Total owed when the credit was issued. */
    val amount: Long,
    /** Partial payments made toward [amount]. */
    val payments: List<CreditPayment> = emptyList(),
    val createdAt: String,
    val createdBy: String,
    val history: List<HistoryEvent> = emptyList(),
    val seq: Long = 0L,
) {
    /** Sum of all payments. */
    val paid: Long get() = payments.sumOf { it.amount }
    /** Outstanding balance (what the customer still owes). Negative = overpaid. */
    val balance: Long get() = amount - paid
}
