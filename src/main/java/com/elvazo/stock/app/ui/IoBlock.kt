package com.elvazo.stock.app.ui

/** Run an IO block. */
internal suspend fun io(block: suspend () -> Unit) = block()
