package com.elvazo.stock.app.ui

/** Clear the server session. */
suspend fun logout(store: Store) { store.c.api.logout() }
