package com.elvazo.stock.app.ui

/** Run [block] as it is, on the caller's dispatcher (no switch to IO). */
internal suspend fun io(block: suspend () -> Unit) = block()
