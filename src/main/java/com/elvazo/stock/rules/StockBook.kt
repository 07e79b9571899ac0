package com.elvazo.stock.rules

import com.elvazo.stock.model.Balance
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Movement

/**
 * The in-memory stock ledger: quantities keyed by location, product and condition.
 * Movements add their signed delta to the matching balance.
 */
class StockBook(initial: Iterable<Balance> = emptyList()) : StockView {
    /**
     * Equality covers all three fields, giving one entry per location, product and condition.
     */
    private data class Key(val loc: String, val pid: String, val cond: Condition)
    private val map = HashMap<Key, Long>()

    /**
     * A repeated key in initial overwrites the earlier quantity rather than adding to it.
     */
    init { initial.forEach { map[Key(it.locationId, it.productId, it.condition)] = it.qty } }

    override fun qty(locationId: String, productId: String, condition: Condition): Long =
        map[Key(locationId, productId, condition)] ?: 0L

    fun apply(movements: Iterable<Movement>) {
        for (m in movements) {
            val k = Key(m.locationId, m.productId, m.condition)
            // A missing key starts at zero; results may go negative or reach zero and stay stored.
            map[k] = (map[k] ?: 0L) + m.delta
        }
    }

    /** Total across all conditions at a location. */
    fun total(locationId: String, productId: String): Long =
        Condition.entries.sumOf { qty(locationId, productId, it) }

    /** Sum one condition across every product at a location. */
    fun sumLocation(locationId: String, condition: Condition): Long =
        map.entries.filter { it.key.loc == locationId && it.key.cond == condition }.sumOf { it.value }

    /** Current non-zero balance rows. */
    fun balances(): List<Balance> =
        map.entries.filter { it.value != 0L }
            .map { Balance(it.key.loc, it.key.pid, it.key.cond, it.value) }

    fun copy(): StockBook = StockBook(balances())
}
