/*
 * Renders a named Ic outline glyph as a tinted Material Icon without a content description.
 */
package com.elvazo.stock.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Outline icon tinted with [color]. */
@Composable
fun Icn(name: String, color: Color, size: Int = 22, modifier: Modifier = Modifier) {
    // Small icons get thicker lines: size 18 gives 2f and 22 gives 1.8f, while "more" always gets
    // 3f.
    val stroke = if (name == "more") 3f else if (size <= 18) 2f else 1.8f
    Icon(
        imageVector = Ic.vector(name, size, stroke),
        contentDescription = null,
        modifier = modifier,
        tint = color,
    )
}
