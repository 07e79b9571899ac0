package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.LoginRequest
import com.elvazo.stock.api.TokenResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class Api(
    private val session: Session,
    private val client: HttpClient,
) {

    /** Run [build] with the current access token; on 401 refresh once and retry. */
    private suspend fun authed(build: suspend (String) -> HttpResponse): HttpResponse {
        // With no stored token, try a refresh before sending the first request at all.
        val first = session.accessToken ?: run {
            if (!refresh()) throw ApiException(
                ApiError("UNAUTHENTICATED", "Please sign in again."), 401,
            )
            session.accessToken!!
        }
        val res = call { build(first) }
        if (res.status == HttpStatusCode.Unauthorized) {
            if (!refresh()) throw ApiException(
                ApiError("UNAUTHENTICATED", "Please sign in again."), 401,
            )
            // The retried response is returned whatever its status, so a second 401 never triggers
            // another refresh.
            return call { build(session.accessToken!!) }
        }
        return res
    }

    private fun HttpRequestBuilder.bearer(token: String) =
        header(HttpHeaders.Authorization, "Bearer $token")

    /** Latest app release (no auth needed). null when the server answers 404. */
    suspend fun latestApp(): AppRelease? {
        val res = call { client.get(url("/app/latest")) }
        // Checked before parsing, so a missing release yields null instead of decoding the 404
        // body.
        if (res.status == HttpStatusCode.NotFound) return null
        return parse(res, AppRelease.serializer())
    }


    suspend fun login(email: String, password: String): TokenResponse {
        val res = call {
            client.post(url("/auth/login")) {
                contentType(ContentType.Application.Json)
                // Only the email is trimmed; the password is sent exactly as typed.
                setBody(LoginRequest(email.trim(), password))
            }
        }
        return parse(res, TokenResponse.serializer())
    }

}
