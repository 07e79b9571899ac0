package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError
import com.elvazo.stock.api.ErrorEnvelope
import com.elvazo.stock.api.RefreshRequest
import com.elvazo.stock.api.TokenResponse
import com.elvazo.stock.api.apiJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import java.util.concurrent.CancellationException

/**
 * Typed HTTP client for the MOD Stock API.
 *
 * Every method throws [OfflineException] when the server is unreachable and
 * [ApiException] when it answers with an error envelope, so call sites catch
 * `ApiException` first and otherwise show the offline state.
 *
 * On a 401 the client performs one silent token rotation and retries the
 * request; only when that fails does it clear the session and signal the
 * caller via [onSignedOut].
 */
class Api(
    internal val session: Session,
    /** Invoked when the session can no longer be renewed. */
    private val onSignedOut: () -> Unit,
) {
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(apiJson) }
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 60_000
            socketTimeoutMillis = 60_000
        }
        // Branch on status codes rather than exceptions.
        expectSuccess = false
    }

    // Serialises token rotation.
    private val refreshLock = Mutex()

    /**
     * Paths start with "/", e.g. "/auth/refresh" becomes "<server>/api/v1/auth/refresh".
     */
    private fun url(path: String) = "${session.server}/api/v1$path"

    /**
     * Wraps every request: converts transport failures into [OfflineException],
     * letting [ApiException] and cancellation pass through.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: ApiException) {
        // ApiException is also an Exception, so it is rethrown first to keep server errors from
        // turning into OfflineException.
        throw e
    } catch (e: CancellationException) {
        // Must stay ahead of the catch-all below, or a cancelled coroutine would be reported as
        // offline instead of cancelling.
        throw e
    } catch (e: Exception) {
        throw OfflineException(e)
    }

    private suspend fun error(response: HttpResponse): ApiException {
        // An unreadable body or one that is not an ErrorEnvelope falls back to a status-based
        // error, e.g. a 503 with an HTML page gives code "HTTP_503".
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val parsed = runCatching {
            apiJson.decodeFromString(ErrorEnvelope.serializer(), body).error
        }.getOrNull()
        return ApiException(
            parsed ?: ApiError(
                code = "HTTP_${response.status.value}",
                message = "The server answered ${response.status.value}.",
            ),
            response.status.value,
        )
    }

    private suspend fun <T> parse(response: HttpResponse, serializer: KSerializer<T>): T {
        if (!response.status.isSuccess()) throw error(response)
        return apiJson.decodeFromString(serializer, response.bodyAsText())
    }

    /** Renews the access token once after a 401. Returns whether it succeeded. */
    private suspend fun refresh(): Boolean = refreshLock.withLock {
        // Without a refresh token no request is sent and the caller's 401 stands.
        val refreshToken = session.refreshToken ?: return false
        val response = call {
            client.preparePost(url("/auth/refresh")) {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }.execute()
        }
        // A 401 from the refresh endpoint means the refresh token itself was rejected, so the
        // session ends here. Any other failure status throws ApiException from parse and leaves
        // the tokens in place.
        if (response.status == HttpStatusCode.Unauthorized) {
            session.clearTokens()
            onSignedOut()
            return false
        }
        val tokens = parse(response, TokenResponse.serializer())
        // The refresh token is replaced along with the access token, so only the newest one is
        // kept.
        session.accessToken = tokens.accessToken
        session.refreshToken = tokens.refreshToken
        session.user = tokens.user
        return true
    }

}
