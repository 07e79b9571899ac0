package com.elvazo.stock.app.core

import com.elvazo.stock.api.ProductImportResult
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.StockUnit
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

// This file shows part 9 of 10 of the Api class. This part holds the upload
// requests: sales upload and product import, each built as a multipart form,
// sent with the bearer token and parsed from the response.
// Members used here and declared in other parts:
//   private fun url(path: String): String
//   private suspend fun <T> parse(response: HttpResponse, s: KSerializer<T>): T
//   private suspend fun authed(build: suspend (String) -> HttpResponse): HttpResponse
//   private fun HttpRequestBuilder.bearer(token: String)
class Api(private val client: HttpClient) {

    /** POST /sales-uploads with the location id and the file as a multipart form. */
    suspend fun uploadSales(bytes: ByteArray, name: String, location: String): SalesUpload =
        parse(
            authed { tk ->
                client.preparePost(url("/sales-uploads")) {
                    // Each run of the block builds a fresh form from the same bytes.
                    setBody(MultiPartFormDataContent(formData {
                        append("location_id", location)
                        // The file part follows the plain fields and is typed
                        // application/octet-stream whatever the file holds.
                        append("file", bytes, Headers.build {
                            append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                            append(HttpHeaders.ContentType, "application/octet-stream")
                        })
                    }))
                    // The token is the one authed passes to this block, so each request built here
                    // carries that token.
                    bearer(tk)
                }.execute()
            },
            SalesUpload.serializer(),
        )

    /** POST /products/import. The sheet field is sent only when sheet is not null. */
    suspend fun importProducts(
        bytes: ByteArray,
        name: String,
        unit: StockUnit,
        sheet: String?,
        apply: Boolean,
    ): ProductImportResult =
        parse(
            authed { tk ->
                client.preparePost(url("/products/import")) {
                    setBody(MultiPartFormDataContent(formData {
                        append("unit", unit.short)
                        // Sent as the text "true" or "false", the form a Boolean takes through
                        // toString.
                        append("apply", apply.toString())
                        // A null sheet leaves the field out entirely instead of sending an empty
                        // value.
                        if (sheet != null) append("sheet", sheet)
                        append("file", bytes, Headers.build {
                            append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                            append(HttpHeaders.ContentType, "application/octet-stream")
                        })
                    }))
                    // The token is the one authed passes to this block, so each request built here
                    // carries that token.
                    bearer(tk)
                }.execute()
            },
            ProductImportResult.serializer(),
        )

}
