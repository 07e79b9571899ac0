package com.elvazo.stock.app.core

import java.time.Instant

/** Observable state of the sync engine. */
data class SyncStatus(
    val online: Boolean = true,
    val syncing: Boolean = false,
    val lastError: String? = null,
    val lastAttempt: Instant? = null
)
