package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.BalanceReportResponse
import com.elvazo.stock.api.DeviceToken
import com.elvazo.stock.api.ErrorEnvelope
import com.elvazo.stock.api.FileUploadResponse
import com.elvazo.stock.api.LoginRequest
import com.elvazo.stock.api.PasswordChange
import com.elvazo.stock.api.PasswordResetResponse
import com.elvazo.stock.api.ProductImportResult
import com.elvazo.stock.api.ReconciliationResponse
import com.elvazo.stock.api.RefreshRequest
import com.elvazo.stock.api.ReportGroup
import com.elvazo.stock.api.SalesMoneyReport
import com.elvazo.stock.api.SignedUrlResponse
import com.elvazo.stock.api.StaffCreated
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.api.SyncPullResponse
import com.elvazo.stock.api.SyncPushRequest
import com.elvazo.stock.api.SyncPushResponse
import com.elvazo.stock.api.TokenResponse
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.StockUnit
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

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

    /*
     * The sync calls here go through authed for the token and parse for the typed response.
     */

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

    // Calls that reset a user's password, create a staff member and fetch a
    // reconciliation report. Each call sends an authorised request and parses the reply.
    suspend fun resetPassword(userId: String): PasswordResetResponse =
        parse(authed { client.post(url("/users/$userId/password/reset")) { bearer(it) } }, PasswordResetResponse.serializer())

    /**
     * The JSON content type is what lets ContentNegotiation encode the StaffUpsert body; without
     * it the body is not serialised as JSON.
     */
    suspend fun createStaff(s: StaffUpsert): StaffCreated =
        parse(authed { client.post(url("/users")) { bearer(it); contentType(ContentType.Application.Json); setBody(s) } }, StaffCreated.serializer())

    /**
     * The LocalDate values go into the query in ISO form, year-month-day, through their toString.
     */
    suspend fun reconciliation(location: String, from: LocalDate, to: LocalDate): ReconciliationResponse =
        parse(authed { client.get(url("/reconciliation?location=$location&from=$from&to=$to")) { bearer(it) } }, ReconciliationResponse.serializer())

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

    // region ----- income -----
    suspend fun salesMoney(
        location: String?, from: LocalDate, to: LocalDate, group: ReportGroup,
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
        ext: String, location: String?, from: LocalDate, to: LocalDate, group: ReportGroup,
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

    // The upload
    // requests: sales upload and product import, each built as a multipart form,
    // sent with the bearer token and parsed from the response.
    // Members used here, declared above:
    //   private fun url(path: String): String
    //   private suspend fun <T> parse(response: HttpResponse, serializer: KSerializer<T>): T
    //   private suspend fun authed(build: suspend (String) -> HttpResponse): HttpResponse
    //   private fun HttpRequestBuilder.bearer(token: String)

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
