/*
 * Serializable person record; omitted phone defaults empty, omitted active defaults true.
 */
package com.elvazo.stock.model

import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: String,
    val name: String,
    val phone: String = "",
    val type: PersonType,
    val active: Boolean = true,
)
