package com.elvazo.stock.rules

import com.elvazo.stock.model.Movement

/**
 * What a resolution's outcome plan produces: the adjustment, the charge, the
 * new damage and the supply are kept apart, each with its own movements.
 */
data class ResolutionPlan(
    val adjustment: List<Movement> = emptyList(),
    val charge: List<Movement> = emptyList(),
    val chargeFrom: String? = null,

    val newDamage: Long = 0,
    val damageLocation: String? = null,

    val supply: List<Movement> = emptyList(),

    val owed: Long = 0,
)
