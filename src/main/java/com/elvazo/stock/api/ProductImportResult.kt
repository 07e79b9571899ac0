/*
 * Carries a product import's outcome as a serializable value: source file, sheet choices, parsed
 * rows, new category names, counters and flags.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

/**
 * Only fileName is required, because every other property has a default and may be absent when
 * decoding.
 */
@Serializable
data class ProductImportResult(
    val fileName: String,
    val sheet: String? = null,
    val sheets: List<String> = emptyList(),
    val rows: List<ProductImportRow> = emptyList(),
    val newCategories: List<String> = emptyList(),
    val repeated: Int = 0,
    val applied: Boolean = false
)
