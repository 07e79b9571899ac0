/*
 * Serializable holder whose only field is a list of SyncOpResult entries, encoded or decoded as
 * one object.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponse(val results: List<SyncOpResult>)
