/*
 * Holds one stock document as an immutable serializable record: its type and status, the two
 * parties it moves between, its creator, its lines and stock movements, receipt edits, transport,
 * sale and charge details, evidence and history. Every property is a val, so a changed document is
 * made with copy.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates a serializer here. Only id, type, status, from, to, createdAt
 * and createdBy lack defaults and must be present when decoding; every other property may be
 * absent and takes its default.
 */
@Serializable
data class Doc(
    val id: String,
    val type: DocType,
    val status: DocStatus,
    val from: String,
    val to: String,
    val createdAt: String,
    val createdBy: String,
    val createdById: String? = null,
    val seq: Long = 0,
    val clientId: String? = null,
    val lines: List<DocLine> = emptyList(),
    val movements: List<Movement> = emptyList(),
    val receivedMovements: List<Movement> = emptyList(),
    val origLines: List<DocLine>? = null,
    val edits: List<ReceiptEdit> = emptyList(),
    val manufacturerId: String? = null,
    val manufacturer: String? = null,
    val reference: String? = null,
    val waybill: String? = null,
    val vehicleId: String? = null,
    val vehicle: String? = null,
    val driverId: String? = null,
    val driver: String? = null,
    val escorts: List<String> = emptyList(),
    val requestId: String? = null,
    val issueId: String? = null,
    val issueIds: List<String> = emptyList(),
    val customer: String? = null,
    val customerPhone: String? = null,
    val invoice: String? = null,
    val pickup: Boolean = false,
    val reason: String? = null,
    val refundIssued: Boolean? = null,
    val expiry: String? = null,
    val saleCategory: SaleCategory? = null,
    val amount: Long? = null,
    val chargedTo: String? = null,
    val chargedToPersonId: String? = null,
    val chargedToCompany: Boolean = false,
    val uploadId: String? = null,
    val receivedBy: String? = null,
    val receivedAt: String? = null,
    val remarks: String = "",
    val evidence: List<Evidence> = emptyList(),
    val history: List<HistoryEvent> = emptyList(),
    val historical: Boolean = false
)
