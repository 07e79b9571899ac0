/*
 * Holds error code strings as compile-time constants, each spelled exactly like its own name.
 */
package com.elvazo.stock.api

object ErrorCode {
    const val UNAUTHENTICATED = "UNAUTHENTICATED"
    const val FORBIDDEN = "FORBIDDEN"
    const val VALIDATION = "VALIDATION"
    const val NOT_FOUND = "NOT_FOUND"
    const val CONFLICT = "CONFLICT"
    const val INSUFFICIENT_STOCK = "INSUFFICIENT_STOCK"
    const val INVALID_STATE = "INVALID_STATE"
    const val DUPLICATE = "DUPLICATE"
}
