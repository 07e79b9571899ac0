package com.elvazo.stock.app.ui

/** Ekrano vaizdo aprašas. */
data class Screen(
    val title: String = "",
    val sub: String = "",
    val appBar: Boolean = true,   // standartinis top bar
    val tabs: Boolean = false,    // rodyti apatinius tab’us
    val onBack: (() -> Unit)? = null,
    val prog: Prog? = null,
    val foot: Foot? = null,
    val body: Body = Body.Blocks(emptyList()),
    val load: Load? = null,
)
