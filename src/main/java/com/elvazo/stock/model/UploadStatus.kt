/*
 * Serializable three-state status whose constants encode as the lowercase strings review, applied
 * and discarded.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UploadStatus {
    @SerialName("review") REVIEW,
    @SerialName("applied") APPLIED,
    @SerialName("discarded") DISCARDED
}
