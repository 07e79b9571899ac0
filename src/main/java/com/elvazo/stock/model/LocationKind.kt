/*
 * Location kinds for Location.kind; each constant is serialized under its short SerialName, not
 * its Kotlin name.
 */
package com.elvazo.stock.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LocationKind {
    @SerialName("wh") WAREHOUSE,
    @SerialName("shop") SHOP,
    @SerialName("transit") TRANSIT,
    @SerialName("ext") EXTERNAL,
}
