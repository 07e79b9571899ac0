/*
 * Lists the states a stock document can take; each serializes as the lowercase name given by
 * SerialName.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DocStatus {
    @SerialName("transit") TRANSIT,
    @SerialName("received") RECEIVED,
    @SerialName("quarantined") QUARANTINED,
    @SerialName("completed") COMPLETED,
    @SerialName("voided") VOIDED
}
