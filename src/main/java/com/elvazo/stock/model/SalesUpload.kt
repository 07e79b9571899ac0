package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * One uploaded sales-report file with its parsed lines, skipped rows and apply/discard state.
 */
@Serializable
data class SalesUpload(
    val id: String,
    val locationId: String,
    val fileName: String,
    val fileId: String? = null,
    val size: Long = 0,
    val period: String = "",
    val periodFrom: String? = null,
    val periodTo: String? = null,
    val status: UploadStatus,
    val uploadedAt: String,
    val uploadedBy: String,
    val appliedAt: String? = null,
    val appliedBy: String? = null,
    /** Set when the uploaded report is discarded. */
    val discardedAt: String? = null,
    val docId: String? = null,
    val rowsRead: Int = 0,
    val lines: List<UploadLine>,
    val skipped: List<SkippedRow>,
    val value: Long? = null,
    val rawPreview: List<String> = emptyList(),
    val issueIds: List<String> = emptyList(),
    val seq: Long = 0,
)
