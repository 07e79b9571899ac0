/*
 * Key function that ignores its item and always returns null.
 */
package com.elvazo.stock.app.ui

object ActivityItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
