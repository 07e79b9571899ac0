package com.elvazo.stock.app.core

import com.elvazo.stock.api.DeviceToken
import com.elvazo.stock.api.RefreshRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class Api(private val session: Session) {

    private val client = HttpClient(engine) {
        // Non-2xx responses do not throw here; callers check the status themselves and turn
        // failures into an ApiException via error().
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        if (BuildConfig.DEBUG) install(Logging) { level = LogLevel.HEADERS }
    }

    // URL construction
    private fun url(path: String): String {
        // A trailing slash on API_BASE is dropped so joining it with API_VERSION and the path
        // gives no double slash.
        val base = BuildConfig.API_BASE.trimEnd('/')
        return "$base$API_VERSION$path"
    }

    // Reports non-transient API failures to PlanState before rethrowing them.
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: ApiException) {
        if (!e.isTransient) PlanState.reportError(e.toUi())
        throw e
    }

    private suspend fun error(response: HttpResponse): ApiException = try {
        val err = response.body<ApiError>()
        // A code name with no matching ErrorCode entry becomes null rather than failing.
        val code = ErrorCode.entries.find { it.name == err.code }
        ApiException(response.status.value, code, err.message)
    } catch (_: Exception) {
        ApiException(response.status.value, null, response.bodyAsText().take(200))
    }

    // AUTH

    // Best effort: any failure of the logout request is ignored.
    suspend fun logout() {
        // With no refresh token stored, no logout request is sent.
        val refresh = session.refreshToken ?: return
        runCatching { client.post(url("/auth/logout")) { contentType(ContentType.Application.Json); setBody(RefreshRequest(refresh)) } }
    }

    // DEVICES

    suspend fun registerDevice(token: String) {
        val resp = authed { a -> client.post(url("/devices")) { bearer(a); contentType(ContentType.Application.Json); setBody(DeviceToken(token)) } }
        if (!resp.status.isSuccess()) throw error(resp)
    }

    suspend fun unregisterDevice(token: String) {
        val resp = call { client.post(url("/devices/remove")) { contentType(ContentType.Application.Json); setBody(DeviceToken(token)) } }
        if (!resp.status.isSuccess()) throw error(resp)
    }

}
