/*
 * Turns an index into its item's key via the key function.
 */
package com.elvazo.stock.app.ui

class ActivityItemsIndexKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
