/*
 * Serializable money totals, all zero by default, with received derived from five payout fields
 * plus three repayment fields.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class MoneyFigures(
    val sales: Long = 0,
    val salesNoAmount: Int = 0,
    val recordSales: Long = 0,
    val awaitingRecords: Int = 0,
    val awaitingSales: Long = 0,
    val cashDeposit: Long = 0,
    val posDeposit: Long = 0,
    val bankPayments: Long = 0,
    val expenses: Long = 0,
    val cashAtHand: Long = 0,
    val creditSold: Long = 0,
    val short: Long = 0,
    val over: Long = 0,
    val repaidCash: Long = 0,
    val repaidPos: Long = 0,
    val repaidTransfer: Long = 0,
    val daysNoSales: Int = 0,
) {
    val repaid: Long get() = repaidCash + repaidPos + repaidTransfer
    val fromSales: Long get() =
        cashDeposit + posDeposit + bankPayments + expenses + cashAtHand
    /**
     * Sums fromSales and repaid, so fromSales 500 and repaid 120 give 620; sales, short, over and
     * creditSold are not added.
     */
    val received: Long get() = fromSales + repaid
}
