package com.elvazo.stock.app.ui

/** A count entry: counted, damaged and expired quantities plus a note. */
data class CountDraft(val counted: Long, val damaged: Long = 0, val expired: Long = 0, val note: String = "")
