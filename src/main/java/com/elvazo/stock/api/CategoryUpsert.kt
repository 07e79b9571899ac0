/*
 * Serializable payload holding a category's name, optional id and active flag.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable data class CategoryUpsert(
    val id: String? = null,
    val name: String,
    val active: Boolean = true,
)
