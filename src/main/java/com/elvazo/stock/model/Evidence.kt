/*
 * Serializable pairing of a role string with a file identifier.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Evidence(val role: String, val fileId: String)
