package com.elvazo.stock.app.ui

/** Stat tile (tappable → onTap). */
data class Stat(val k: String, val v: String, val onTap: () -> Unit)
