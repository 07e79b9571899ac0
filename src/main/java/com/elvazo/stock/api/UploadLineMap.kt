package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * productId has no default, so its key is required, though it may be null.
 */
@Serializable data class UploadLineMap(val uploadId: String, val row: Int, val productId: String?)
