/*
 * Serializable reply whose ok flag defaults to true and whose optional id defaults to null.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true, val id: String? = null)
