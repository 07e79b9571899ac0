package com.elvazo.stock.app.core

import com.elvazo.stock.api.FileUploadResponse
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.api.SyncPullResponse
import com.elvazo.stock.api.SyncPushRequest
import com.elvazo.stock.api.SyncPushResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Every call here goes through authed for the token and parse for the typed response.
 */
class Api(
    private val client: HttpClient,
) {
    // ---- sync ----

    suspend fun pull(since: Long): SyncPullResponse {
        // The request is built inside the authed lambda, so the bearer header carries the token
        // authed supplies. A Long needs no URL encoding in the query.
        val r = authed { token ->
            client.get(url("/sync/pull?since=$since")) { bearer(token) }
        }
        return parse(r, SyncPullResponse.serializer())
    }

    suspend fun push(ops: List<SyncOp>): SyncPushResponse {
        val r = authed { token ->
            client.post(url("/sync/push")) {
                bearer(token)
                // The JSON content type is set before the body so Ktor content negotiation can
                // pick a serializer for SyncPushRequest.
                contentType(ContentType.Application.Json)
                setBody(SyncPushRequest(ops))
            }
        }
        return parse(r, SyncPushResponse.serializer())
    }

    // ---- files ----

    // Sends the bytes as a single multipart part named "file".
    suspend fun uploadFile(bytes: ByteArray, name: String, mime: String): FileUploadResponse {
        val r = authed { token ->
            client.submitFormWithBinaryData(
                url = url("/files"),
                formData = formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                        append(HttpHeaders.ContentType, mime)
                    })
                },
            ) { bearer(token) }
        }
        return parse(r, FileUploadResponse.serializer())
    }

}
