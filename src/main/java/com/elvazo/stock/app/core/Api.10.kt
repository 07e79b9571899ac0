package com.elvazo.stock.app.core

import com.elvazo.stock.model.SalesUpload
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class Api(private val client: HttpClient) {

    // ---------- Sales uploads ----------

    suspend fun uploadAction(id: String, action: String): SalesUpload =
        authed { token ->
            client.post(url("/sales-uploads/$id/$action")) {
                bearer(token)
            }
        }.let { parse(it, SalesUpload.serializer()) }

    /**
     * The row index goes straight into the path, and the result is parsed from the PATCH response.
     */
    suspend fun mapUploadRow(id: String, row: Int, productId: String): SalesUpload =
        authed { token ->
            client.patch(url("/sales-uploads/$id/lines/$row")) {
                bearer(token)
                // Declares the body as JSON to match the object built below.
                contentType(ContentType.Application.Json)
                // The product id is sent as a JSON string, so an all-digit id still goes out
                // quoted rather than as a number.
                setBody(buildJsonObject { put("product_id", JsonPrimitive(productId)) })
            }
        }.let { parse(it, SalesUpload.serializer()) }

    // Downloads the originally uploaded file as raw bytes.
    suspend fun uploadOriginal(id: String): ByteArray =
        authed { token ->
            client.get(url("/sales-uploads/$id/file")) { bearer(token) }
        }.let { resp ->
            if (resp.status.isSuccess()) resp.readRawBytes()
            else throw error(resp)
        }

}
