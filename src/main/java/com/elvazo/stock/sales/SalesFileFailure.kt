/*
 * Reasons a sales file is rejected, each with a message fragment.
 */
package com.elvazo.stock.sales

enum class SalesFileFailure(val message: String) {
    EMPTY("has no sales rows"),
    NO_PRODUCT("has no Product Code or Product Name column"),
    NO_QUANTITY("has no Quantity Sold column"),
}
