package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** (background colour, text colour, icon, description) */
private data class Quad(val bg:Color, val fg:Color, val icon:String, val text:String)
