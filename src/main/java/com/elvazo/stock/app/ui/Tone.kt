package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/**
 * A matching (background, text) pair, taken from the colour tokens.
 */
data class Tone(val bg: Color, val fg: Color) {
    companion object {
        val ok = Tone(C.okBg, C.ok)
        val warn = Tone(C.warnBg, C.warn)
        val err = Tone(C.errBg, C.err)
        val info = Tone(C.infoBg, C.info)
        /**
         * Neutral takes C.line as its background rather than a dedicated background token, paired
         * with C.text2.
         */
        val neutral = Tone(C.line, C.text2)
        val brand = Tone(C.brand50, C.brandInk)
    }
}
