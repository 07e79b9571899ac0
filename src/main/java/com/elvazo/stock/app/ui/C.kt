/*
 * Holds the app's fixed color palette as a singleton of Compose Color values that UI code reads by
 * name; each value is created once, when the object is first accessed, and none can be reassigned.
 */
package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** Shared color palette. */
object C {
    val brand = Color(0xFF2D6A2E)
    val brandInk = Color(0xFF1F5222)
    val brand100 = Color(0xFFD3E6CE)
    val brand50 = Color(0xFFEDF4EB)
    val selectedRow = Color(0xFFF4F8F2)
    val text = Color(0xFF1A1D19)
    val text2 = Color(0xFF5A6158)
    val text3 = Color(0xFF858B83)
    val body = Color(0xFF3E443D)
    val bg = Color(0xFFF5F6F3)
    /**
     * Unlike its neighbours, this uses the library's White constant rather than a hex literal.
     */
    val surface = Color.White
    val border = Color(0xFFE1E4DD)
    val line = Color(0xFFEDEFEA)
    val inputBorder = Color(0xFFC8CDC3)
    val ok = Color(0xFF17744A)
    val okBg = Color(0xFFE3F2E9)
    val warn = Color(0xFF8A5700)
    val warnBg = Color(0xFFFBEFD6)
    val err = Color(0xFFB42318)
    val errBg = Color(0xFFFCE9E7)
    val errBorder = Color(0xFFE7B4AE)
    val info = Color(0xFF1F5CA8)
    val infoBg = Color(0xFFE6EEF8)
    /**
     * Same value as border, but a separate field, so editing either leaves the other unchanged.
     */
    val disabledBg = Color(0xFFE1E4DD)
    /**
     * Same value as text3, kept separate in the same way.
     */
    val disabledFg = Color(0xFF858B83)
    val scrim = Color(0x7A121610)
    val photoA = Color(0xFFDCE3D6)
    val photoB = Color(0xFFE9EEE5)
}
