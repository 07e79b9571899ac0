/*
 * Bundles a receipt's movements with each line's sent-versus-received variance.
 */
package com.elvazo.stock.rules

import com.elvazo.stock.model.Movement

data class ReceiveResult(
    val movements: List<Movement>,
    val lines: List<LineVariance>,
) {
    /**
     * True whenever any line's received quantity differs from what was sent.
     */
    val hasVariance: Boolean get() = lines.any { it.short > 0 || it.extra > 0 }
    val hasDamage: Boolean get() = lines.any { it.damaged > 0 }
}
