package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** (لون الخلفية, لون النص, رمز, وصف) */
private data class Quad(val bg:Color, val fg:Color, val icon:String, val text:String)
