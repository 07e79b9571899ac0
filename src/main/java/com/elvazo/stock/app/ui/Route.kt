package com.elvazo.stock.app.ui

/** Parsed route: path `s` and its arguments `a`. */
data class Route(val s: String, val a: Map<String, String> = emptyMap()) {
    /**
     * Returns null when the route carries no argument named k.
     */
    fun arg(k: String): String? = a[k]
}
