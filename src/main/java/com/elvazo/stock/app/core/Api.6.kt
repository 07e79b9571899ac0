package com.elvazo.stock.app.core

import com.elvazo.stock.api.PasswordResetResponse
import com.elvazo.stock.api.ReconciliationResponse
import com.elvazo.stock.api.StaffCreated
import com.elvazo.stock.api.StaffUpsert
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDate

// Calls that reset a user's password, create a staff member and fetch a
// reconciliation report. Each call sends an authorised request and parses the reply.
object Api {
    private val client = HttpClient {
        // The plugin uses the shared json configuration, so request bodies follow the same JSON
        // settings.
        install(ContentNegotiation) { json(json) }
    }

    suspend fun resetPassword(userId: String): PasswordResetResponse =
        parse(authed { client.post("${url("/users/$userId/password/reset")}") { bearer(this, it) } }, PasswordResetResponse.serializer())

    /**
     * The JSON content type is what lets ContentNegotiation encode the StaffUpsert body; without
     * it the body is not serialised as JSON.
     */
    suspend fun createStaff(s: StaffUpsert): StaffCreated =
        parse(authed { client.post("${url("/users")}") { bearer(this, it); contentType(ContentType.Application.Json); setBody(s) } }, StaffCreated.serializer())

    /**
     * The LocalDate values go into the query in ISO form, year-month-day, through their toString.
     */
    suspend fun reconciliation(location: String, from: LocalDate, to: LocalDate): ReconciliationResponse =
        parse(authed { client.get("${url("/reconciliation?location=$location&from=$from&to=$to")}") { bearer(this, it) } }, ReconciliationResponse.serializer())

}
