/*
 * Serializable payload pairing a kind string with an id string.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable data class RecordDelete(val kind: String, val id: String)
