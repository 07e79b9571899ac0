package com.elvazo.stock.rules

/**
 * Lookups the rules need for messages.
 */
interface Names {
    /**
     * Turns product and location ids into names for rule messages.
     */
    fun product(id: String): String
    fun location(id: String): String
}
