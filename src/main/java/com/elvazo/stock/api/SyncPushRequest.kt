/*
 * Serializable wrapper holding the list of SyncOp values to push.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable data class SyncPushRequest(val ops: List<SyncOp>)
