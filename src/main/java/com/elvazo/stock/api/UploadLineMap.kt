package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * productId has no default, yet with apiJson a missing key decodes as null.
 */
@Serializable data class UploadLineMap(val uploadId: String, val row: Int, val productId: String?)
