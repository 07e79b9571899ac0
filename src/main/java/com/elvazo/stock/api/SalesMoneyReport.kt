package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Sales and money report for one period, [from] to [to], optionally for a
 * single location.
 */
@Serializable
data class SalesMoneyReport(
    val locationId: String? = null,
    val from: String,
    val to: String,
    val group: ReportGroup,
    val totals: MoneyFigures,
    val rows: List<ReportRow>,
    val categories: List<CategorySales>,
    val products: List<ProductSales>,
    val owedAtEnd: Long,
    val owingDays: Int,
    val outcomes: List<GapOutcome>,
    val expenses: List<ExpenseLine>,
    val repayments: List<RepaymentLine>,
    val noSalesDays: List<NoSalesDay>,
    val recordIds: List<String>,
    val uploadsInReview: List<String>,
)
