package com.elvazo.stock.app.ui

/** Stat tile (paliečiama → onTap). */
data class Stat(val k: String, val v: String, val onTap: () -> Unit)
