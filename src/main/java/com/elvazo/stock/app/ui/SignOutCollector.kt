package com.elvazo.stock.app.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the sign-out signal: when it fires, drops the signed-in and day-check
 * flags and resets the signal.
 */
internal class SignOutCollector(private val store: Store) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            store.signedIn.value = false
            store.dayCheck.value = false
            // Reset to false so that a later sign-out, setting it true again, is seen as a change.
            store.c.signedOut.value = false
        }
    }
}
