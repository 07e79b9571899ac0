/*
 * Pairs a string key with a suspending action, callable only from a coroutine or suspend function.
 */
package com.elvazo.stock.app.ui

data class Load(val key: String, val run: suspend () -> Unit)
