/*
 * Serializable holder of an uploaded file's id, URL, size and MIME type.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadResponse(
    val fileId: String,
    val url: String,
    val size: Long,
    val mime: String,
)
