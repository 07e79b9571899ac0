package com.elvazo.stock.app.ui

/** A bottom-bar tab. */
internal data class Tab(val id: String, val label: String, val icon: String)
