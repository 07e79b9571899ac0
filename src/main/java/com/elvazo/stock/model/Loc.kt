package com.elvazo.stock.model

/**
 * Virtual locations: stand-ins for places outside the business
 * (manufacturer, customer, adjustment, transit).
 */
object Loc {
    /**
     * A new constant here must also be added to virtual, or it won't count as virtual.
     */
    const val MANUFACTURER = "MF"
    const val CUSTOMER = "CU"
    const val ADJUSTMENT = "ADJ"
    const val TRANSIT = "TR"

    /** Ids of the virtual locations. */
    val virtual = setOf(TRANSIT, MANUFACTURER, CUSTOMER, ADJUSTMENT)
}
