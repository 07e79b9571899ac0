package com.elvazo.stock.app.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.elvazo.stock.app.ElvazoApplication

/** Background sync. */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    /**
     * The cast fails if the application class is not ElvazoApplication.
     */
    override suspend fun doWork(): Result {
        val container = (applicationContext as ElvazoApplication).container
        container.sync.syncNow()
        // Reports success whenever syncNow returns, so WorkManager never retries this run.
        return Result.success()
    }
}
