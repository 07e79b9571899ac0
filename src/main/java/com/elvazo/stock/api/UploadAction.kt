/*
 * Serializable payload that names one upload by its id.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable data class UploadAction(val uploadId: String)
