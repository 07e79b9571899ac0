/*
 * Person roles serialized by lowercase SerialName, each carrying a separate display label.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PersonType(val label: String) {
    @SerialName("driver") DRIVER("Driver"),
    @SerialName("escort") ESCORT("Escort"),
}
