/*
 * Kotlinx-serializable pair of a kind string and an id string.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class DeletedRef(val kind: String, val id: String)
