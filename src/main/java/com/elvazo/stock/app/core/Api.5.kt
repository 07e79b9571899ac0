package com.elvazo.stock.app.core

import com.elvazo.stock.api.PasswordChange
import com.elvazo.stock.api.SignedUrlResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(
    private val session: Session,
    private val client: HttpClient,
) {
    suspend fun signedUrl(fileId: String): String {
        // The server is read before the request, so the returned URL uses the server the call was made against.
        val server = session.server
        val response = authed { token ->
            client.get(url("/files/$fileId")) { bearer(token) }
        }
        // The path from the response is appended to the server read above, which yields the
        // absolute URL that download expects.
        return server + parse(response, SignedUrlResponse.serializer()).url
    }

    suspend fun download(absoluteUrl: String): ByteArray {
        // Uses call rather than authed, sets no bearer header here, and requests the URL exactly
        // as given.
        val response = call { client.get(absoluteUrl) }
        if (response.status.isSuccess()) return response.readRawBytes()
        throw error(response)
    }

    /**
     * POST /auth/password/change.
     */
    suspend fun changePassword(current: String, new: String) {
        val response = authed { token ->
            client.post(url("/auth/password/change")) {
                bearer(token)
                contentType(ContentType.Application.Json)
                setBody(PasswordChange(current, new))
            }
        }
        // Only a success status returns; any other status throws error(response).
        if (response.status.isSuccess()) return
        throw error(response)
    }
}
