package com.elvazo.stock.app.core

import com.elvazo.stock.api.BalanceReportResponse
import com.elvazo.stock.api.ReportGroup
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.time.LocalDate

class Api(
    private val baseUrl: String,
    private val auth: AuthController,
) {
    private val client = httpClient()

    /** Stock balance report for the given locations over a period. */
    suspend fun balanceReport(
        locations: List<String>,
        from: LocalDate,
        to: LocalDate,
    ): BalanceReportResponse {
        // Locations join into one comma-separated location value, so an empty list sends it empty;
        // LocalDate prints in ISO-8601 form.
        val resp = authed { t ->
            client.prepareGet(url("/reports/stock-balance?location=${locations.joinToString(",")}&from=$from&to=$to")) { bearer(t) }.execute()
        }
        return parse(resp, BalanceReportResponse.serializer())
    }

    /** Downloads the stock balance report as a file with the extension [ext]. */
    suspend fun balanceFile(
        ext: String,
        locations: List<String>,
        from: LocalDate,
        to: LocalDate,
    ): ByteArray {
        // The extension goes into the path, e.g. "csv" requests /reports/stock-balance.csv.
        val resp = authed { t ->
            client.prepareGet(url("/reports/stock-balance.$ext?location=${locations.joinToString(",")}&from=$from&to=$to")) { bearer(t) }.execute()
        }
        // A non-success status throws whatever error(resp) builds, so an error body is never
        // returned as file bytes.
        return if (resp.status.isSuccess()) resp.readRawBytes() else throw error(resp)
    }

    // ---- Money ----
    private fun moneyQuery(location: String?, from: LocalDate, to: LocalDate, group: ReportGroup) =
        "location=${location ?: "ALL"}&from=$from&to=$to&group=${group.name.lowercase()}"

}
