package com.elvazo.stock.app.core

import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.api.SalesMoneyReport
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.time.LocalDate

class Api(
    private val client: HttpClient,
) {
    // region ----- income -----
    suspend fun salesMoney(
        location: String, from: LocalDate, to: LocalDate, group: ReportGroup,
    ): SalesMoneyReport {
        val resp = authed { token ->
            client.get(url("/reports/sales-money?${moneyQuery(location, from, to, group)}")) {
                bearer(token)
            }
        }
        return parse(resp, SalesMoneyReport.serializer())
    }

    // Downloads the report as raw file bytes; ext selects the file format in the path.
    suspend fun salesMoneyFile(
        ext: String, location: String, from: LocalDate, to: LocalDate, group: ReportGroup,
    ): ByteArray {
        val resp = authed { token ->
            client.get(url("/reports/sales-money.$ext?${moneyQuery(location, from, to, group)}")) {
                bearer(token)
            }
        }
        // Status is checked before reading the body, since a failed response would otherwise be
        // returned as if it were the file's bytes.
        if (!resp.status.isSuccess()) throw error(resp)
        return resp.readRawBytes()
    }

    // endregion
}
