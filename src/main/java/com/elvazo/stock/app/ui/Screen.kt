package com.elvazo.stock.app.ui

/** Description of a screen's view. */
data class Screen(
    val title: String = "",
    val sub: String = "",
    val appBar: Boolean = true,   // standard top bar
    val tabs: Boolean = false,    // show the bottom tabs
    val onBack: (() -> Unit)? = null,
    val prog: Progress? = null,
    val foot: Foot? = null,
    val body: Body = Body.Blocks(emptyList()),
    val load: Load? = null,
)
