/*
 * Each bucket serializes under its lowercase @SerialName, not the constant name, and carries a
 * display label.
 */
package com.elvazo.stock.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Bucket size a report aggregates by. */
@Serializable
public enum class ReportGroup(public val label: String) {
  /**
   * Changing a serial name stops existing encoded values from decoding.
   */
  @SerialName("day") DAY("By day"),
  @SerialName("week") WEEK("By week"),
  @SerialName("month") MONTH("By month"),
}
