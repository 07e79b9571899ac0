package com.elvazo.stock.app.ui

import com.elvazo.stock.app.core.ApiException
import com.elvazo.stock.app.core.OfflineException
import kotlinx.coroutines.CancellationException

/** Run a network block, clear the busy flag afterwards, and turn errors into an in-app dialog
 *  (offline reads as "needs a connection", not a raw exception). */
internal suspend fun online(block: suspend () -> Unit, store: Store) {
    // The specific catches come before Exception, and a cancellation is passed on. The busy flag
    // is cleared on every path, including success.
    try { block() }
    catch (e: OfflineException) {
        // Record the offline state with sync as well as telling the user.
        store.c.sync.markOffline()
        store.errorDialog("You're offline", "This needs a connection to the server. Try again when you're back online.")
    }
    catch (e: ApiException) { store.errorDialog("Couldn't do that", e.error.message) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { store.errorDialog("Something went wrong", e.message ?: "Please try again.") }
    finally { store.busy(null) }
}
