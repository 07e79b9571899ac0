/*
 * Pairs a name and a `v` string with a tap callback.
 */
package com.elvazo.stock.app.ui

data class WhRow(val name: String, val v: String, val onTap: () -> Unit)
