package com.elvazo.stock.rules

/**
 * A rule rejected the operation. [code] identifies the rejection, [field]
 * points at what to fix.
 */
class RuleException(
    val code: String,
    override val message: String,
    val field: String? = null,
) : RuntimeException(message)
