package com.elvazo.stock.rules

import com.elvazo.stock.model.FinanceFigures
import com.elvazo.stock.model.FinanceOutcome

/**
 * For example, sales 1000 minus deductions 300 gives 700 expected; 650 at hand gives -50.
 */
object FinanceRules {

    /** Expected cash = total sales - deposits - bank payments - credit sales - expenses. */
    fun expectedCash(totalSales: Long, f: FinanceFigures): Long =
        totalSales - (f.cashDeposit + f.posDeposit + f.bankPayments + f.creditSales + f.expenses)

    /** Difference = actual - expected. Negative = cash short. Positive = cash over. */
    fun difference(totalSales: Long, f: FinanceFigures): Long =
        f.cashAtHand - expectedCash(totalSales, f)

    /**
     * A zero difference counts as excess, so only forExcess outcomes are selected.
     */
    fun outcomes(difference: Long): List<FinanceOutcome> =
        FinanceOutcome.entries.filter { if (difference < 0L) it.forShortage else it.forExcess }
}
