package com.elvazo.stock.app.core

import android.content.Context

/**
 * The app's glue to a push provider. This build ships none, so [available] is false and no token
 * is ever issued here; registering and removing act on the token [Session.pushToken] holds,
 * and do nothing without one.
 */
class Push(context: Context, private val session: Session, private val api: Api) {
    /** Whether alerts from the server can reach this phone. */
    val available: Boolean = false

    /** Tells the server this phone's token, so its alerts come here. */
    suspend fun ensureRegistered() {
        val token = session.pushToken ?: return
        api.registerDevice(token)
    }

    /** Tells the server to stop sending alerts to this phone (on sign-out). */
    suspend fun unregister() {
        val token = session.pushToken ?: return
        api.unregisterDevice(token)
    }
}
