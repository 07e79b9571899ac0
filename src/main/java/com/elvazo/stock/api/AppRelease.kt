/*
 * Serializable app release details; because sha256 has a default value, decoding still succeeds
 * when that field is absent.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: String,
    val size: Long,
    val sha256: String = "",
)
