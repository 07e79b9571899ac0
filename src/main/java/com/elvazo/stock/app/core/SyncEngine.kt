package com.elvazo.stock.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.api.apiJson
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Syncs on demand, on reconnect, on a one-minute heartbeat, and on a periodic WorkManager floor.
 * Every sync pushes the outbox then pulls, so both directions happen in one pass. A single mutex
 * keeps sync passes from overlapping.
 */
class SyncEngine(
    private val context: Context,
    private val repo: Repo,
    private val api: Api,
    private val session: Session,
    private val photos: Photos,
    private val push: Push,
    private val scope: CoroutineScope,
    private val isForeground: () -> Boolean,
) {
    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status

    private val mutex = Mutex()

    fun start() {
        // Watch connectivity and sync immediately whenever the network comes back.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val hasNet = cm.activeNetwork
            ?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        _status.value = _status.value.copy(online = hasNet)
        // The default-network callback reports the current network right away, so start() also
        // triggers a sync when already online.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _status.value = _status.value.copy(online = true)
                request()
            }

            override fun onLost(network: Network) {
                _status.value = _status.value.copy(online = false)
            }
        })

        // Heartbeat while the scope is active, in any connectivity state.
        scope.launch {
            while (isActive) {
                delay(60_000)
                if (session.signedIn) syncNow()
            }
        }

        // Opportunistic WorkManager floor even if the process is later killed.
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule untouched, so calling start() again doesn't restart the
        // period. 15 minutes is WorkManager's shortest period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun request() {
        // Overlapping requests wait on the mutex, and each then runs a full pass.
        scope.launch { syncNow() }
    }

    suspend fun syncNow(): Boolean = mutex.withLock {
        // A signed-out call returns false and leaves the status unchanged.
        if (!session.signedIn) return@withLock false
        _status.value = _status.value.copy(syncing = true, lastAttempt = Instant.now())
        try {
            // Push pending ops in order, in batches of 50.
            val pending = repo.opsForUser().filter { it.status == "pending" }.sortedBy { it.ord }.chunked(50)
            // Each batch is stored before the next is pushed, so a failure midway keeps earlier
            // batches acked and leaves later ones pending. For example, 120 pending ops go as 50,
            // 50 and 20.
            for (batch in pending) {
                // Replace photo placeholders with uploaded ids and persist the changed bodies before
                // pushing, so a finished upload isn't repeated.
                val resolved = batch.map { it.copy(body = resolvePhotos(it.body)) }
                // Only ops whose body gained an uploaded id are written back; the match by
                // clientId always succeeds because resolved is mapped one-to-one from batch.
                repo.updateOps(resolved.filter { batch.first { b -> b.clientId == it.clientId }.body != it.body })
                val res = api.push(resolved.map { SyncOp(it.clientId, it.kind, it.body, it.createdAt) })
                val byClientId = res.results.associateBy { it.clientId }
                // Ops answered "retry", or missing from the response, are left out of the update,
                // so they stay pending and go out again on the next pass.
                val updated = resolved.mapNotNull { op ->
                    when (byClientId[op.clientId]?.status) {
                        "ok" -> op.copy(
                            status = "acked",
                            error = null,
                            serverSeq = byClientId[op.clientId]!!.seq,
                            documentId = byClientId[op.clientId]!!.documentId,
                            issueIds = byClientId[op.clientId]!!.issueIds,
                        )
                        "retry", null -> null
                        else -> op.copy(status = byClientId[op.clientId]!!.status, error = byClientId[op.clientId]!!.error)
                    }
                }
                repo.updateOps(updated)
                // Only "conflict" and "error" notify; any other non-ok status is stored without a
                // notice.
                notifyRejected(updated.filter { it.status == "conflict" || it.status == "error" })
            }

            // If the signed-in account changed since the cache was written, drop the cache's server
            // data and pull the new account from scratch.
            val prevUser = repo.me
            // The first pull uses the old cursor only to learn the account; after a reset, cursor
            // 0 pulls everything.
            var pull = api.pull(repo.cursor)
            // Locations compare as sets, so order and duplicates don't count as a change. With no
            // cached user, the first pull is applied as is.
            if (prevUser != null &&
                (prevUser.id != pull.me.id || prevUser.role != pull.me.role ||
                    prevUser.locations.toSet() != pull.me.locations.toSet())
            ) {
                repo.resetServerData()
                pull = api.pull(0)
            }
            repo.applyPull(pull)
            session.user = pull.me

            // Any successful pass marks the app online, whatever the network callback last said.
            _status.value = _status.value.copy(syncing = false, online = true, lastError = null)
            runCatching { push.ensureRegistered() } // a failed push registration doesn't fail the sync
            true
        } catch (e: OfflineException) {
            // The previous error message is kept, because only online changes here.
            _status.value = _status.value.copy(syncing = false, online = false)
            false
        } catch (e: ApiException) {
            _status.value = _status.value.copy(syncing = false, lastError = e.error.message)
            false
        } catch (e: Exception) {
            _status.value = _status.value.copy(syncing = false, lastError = e.message)
            false
        }
    }

    fun markOffline() {
        _status.value = _status.value.copy(online = false)
    }

    /** Show a notification for ops the server rejected, when the app isn't in front. */
    private fun notifyRejected(rejected: List<PendingOp>) {
        if (rejected.isEmpty() || isForeground()) return
        val one = rejected.singleOrNull()
        val title = if (one != null) "A change wasn't saved" else "${rejected.size} changes weren't saved"
        val text = if (one != null) {
            // Name the change that failed, then the reason.
            listOfNotNull(one.label.ifEmpty { null }, one.error?.message).joinToString(": ") +
                " Open Sync status to fix or discard it."
        } else {
            "Open Sync status to fix or discard them."
        }
        Notices.show(context, title, text, "syncst", Notices.SYNC)
    }

    /**
     * Replace any "local:" placeholder string with a real server photo id, uploading the file first
     * if it hasn't been uploaded yet. Recurses into nested objects and arrays.
     */
    private suspend fun resolvePhotos(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { (_, v) -> resolvePhotos(v) })
        is JsonArray -> JsonArray(e.map { resolvePhotos(it) })
        is JsonPrimitive ->
            if (e.isString && e.content.startsWith("local:"))
                JsonPrimitive(photos.ensureUploaded(e.content))
            else e
    }
}

/**
 * Reified T picks the serializer at the call site, using apiJson's shared settings.
 */
inline fun <reified T> body(value: T): JsonElement = apiJson.encodeToJsonElement(value)
