/*
 * Serializable category record; when decoding omits active, it defaults to true.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(val id: String, val name: String, val active: Boolean = true)
