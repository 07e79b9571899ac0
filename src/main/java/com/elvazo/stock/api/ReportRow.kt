package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * One bucket row in a report, covering the span from [from] to [to],
 * with the totals for that span in [figures].
 */
@Serializable
public data class ReportRow(
  val from: String,
  val to: String,
  val figures: MoneyFigures,
)
