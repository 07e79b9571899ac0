package com.elvazo.stock.app.ui

/** A status pill beside an item. */
data class Pill(val label:String, val tone: Tone)
