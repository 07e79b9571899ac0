/*
 * Serializable balance report that holds its rows together with the location ids and the from and
 * to bounds as strings.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class BalanceReportResponse(
    val locationIds: List<String>,
    val from: String,
    val to: String,
    val rows: List<BalanceReportRow>,
)
