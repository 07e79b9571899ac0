package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** One item of a menu. */
data class MenuItem(
    val icon:String, val title:String, val sub:String="",
    val iconBg: Color=C.line, val iconFg: Color=C.text2,
    val pill: Pill?=null, val onTap: () -> Unit
)
