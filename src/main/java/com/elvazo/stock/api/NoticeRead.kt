/*
 * Serializable wrapper around a single list of string ids.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class NoticeRead(val ids: List<String>)
