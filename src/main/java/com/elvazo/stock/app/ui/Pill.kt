package com.elvazo.stock.app.ui

/** شريحة حالة بجانب العنصر */
data class Pill(val label:String, val tone: Tone)
