/*
 * Defines a serializable notice record with title, body, link, channel and timestamps.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

/**
 * When readAt or seq are missing from the input, they decode as null and zero.
 */
@Serializable
data class Notice(
    val id: String,
    val title: String,
    val body: String,
    val link: String,
    val channel: String,
    val createdAt: String,
    val readAt: String? = null,
    val seq: Long = 0,
)
