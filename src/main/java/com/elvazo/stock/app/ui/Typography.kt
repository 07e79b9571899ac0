package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.elvazo.stock.app.R

/** Design system: Public Sans for text, JetBrains Mono for monospace text
 * (tabular figures through fontFeatureSettings). */
// Variable fonts: the weight is also set through the wght axis.
@OptIn(ExperimentalTextApi::class)
private fun publicSansFont(weight: Int): Font = Font(
    R.font.public_sans,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Only weights 400 to 800 are registered, but t() accepts any weight, so other values resolve to a
 * nearby registered entry.
 */
val PublicSans = FontFamily(
    publicSansFont(400),
    publicSansFont(500),
    publicSansFont(600),
    publicSansFont(700),
    publicSansFont(800),
)

/**
 * Same as publicSansFont: FontWeight is used for matching, and the wght axis makes the variable
 * font actually render that weight.
 */
@OptIn(ExperimentalTextApi::class)
private fun mono(weight: Int): Font = Font(
    R.font.jetbrains_mono,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * t(mono = true) defaults to weight 400, which is not registered here, so it resolves to 500 or
 * 600.
 */
val Mono = FontFamily(mono(500), mono(600))

// ls in em; lh as a factor of the font size, null → default line height.
fun t(
    size: Float, weight: Int = 400, color: Color = C.text,
    ls: Float = 0f, mono: Boolean = false, lh: Float? = null,
): TextStyle = TextStyle(
    color = color,
    fontSize = size.sp,
    fontWeight = FontWeight(weight),
    fontFamily = if (mono) Mono else PublicSans,
    fontFeatureSettings = "tnum",
    letterSpacing = ls.em,
    lineHeight = lh?.let { (it * size).sp } ?: TextStyle.Default.lineHeight,
)
