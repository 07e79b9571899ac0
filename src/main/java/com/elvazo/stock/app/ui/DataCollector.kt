package com.elvazo.stock.app.ui

import com.elvazo.stock.app.core.Data
import kotlinx.coroutines.flow.FlowCollector

/** While on the done screen, fill in the synced record's id once its queued op is acked, even after a pull reclaimed it. */
internal class DataCollector(private val store: Store) : FlowCollector<Data> {
    override suspend fun emit(value: Data) {
        val d = store.ui.value.done ?: return
        // Skip if the id is already filled in, or if there is no queued op to match.
        if (d.resultDocId != null || d.clientId == null) return
        // The repo's own state, not this snapshot: the acked state can pass between two snapshots seen here.
        val op = store.c.repo.acked(d.clientId) ?: return
        store.set {
            // If the ack carries no documentId, fall back to the temporary id.
            copy(done = done?.copy(resultDocId = op.documentId ?: d.tempId, resultIssues = op.issueIds))
        }
    }
}
