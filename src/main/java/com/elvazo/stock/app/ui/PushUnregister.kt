package com.elvazo.stock.app.ui

/** Deregister this device from push. */
suspend fun pushUnregister(store: Store) { store.c.push.unregister() }
