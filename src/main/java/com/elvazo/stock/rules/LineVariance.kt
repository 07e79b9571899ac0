package com.elvazo.stock.rules

import com.elvazo.stock.model.Condition

/**
 * Sent vs received for one line, with the damaged units and the condition
 * reported on arrival.
 */
data class LineVariance(
    val productId: String,
    val sent: Long,
    val received: Long,
    val damaged: Long,
    val condition: Condition,
) {
    /**
     * What needs explaining: the difference between what was sent and what
     * arrived, never negative.
     */
    val short: Long get() = (sent - received).coerceAtLeast(0)
    /**
     * At most one of short and extra is nonzero: sent 10, received 12 gives extra 2, short 0.
     */
    val extra: Long get() = (received - sent).coerceAtLeast(0)
}
