package com.elvazo.stock.app.core

import java.time.Instant

/** Estado observable del motor de sincronización. */
data class SyncStatus(
    val online: Boolean = true,
    val syncing: Boolean = false,
    val lastError: String? = null,
    val lastAttempt: Instant? = null
)
