/*
 * Shared composable lambdas: a centered no-matches row for a lazy list, a pill frame wrapping a
 * field's inner content, and OK and Cancel labels for row-scoped slots such as buttons.
 */
package com.elvazo.stock.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-width, centered message item, shown as a list entry when no products match.
 */
internal val noMatchesItem: @Composable LazyItemScope.() -> Unit = {
   Text(
       text = "No matching products. Check the spelling.",
       modifier = Modifier.fillMaxWidth().padding(24.dp),
       textAlign = TextAlign.Center,
       style = t(14f, 400, C.text2),
   )
}

// Rounded pill frame that centers the inner content.
internal val roundedFieldDecoration: @Composable() (@Composable() () -> Unit) -> Unit = { inner ->
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.width(60.dp).height(44.dp).clip(shape = RoundedCornerShape(22.dp)).background(color = C.surface).border(width = 1.dp, color = C.inputBorder, shape = RoundedCornerShape(22.dp)),
    ) {
        // The caller's field content is centered in a fixed 60 by 44 dp frame; the 22 dp radius is
        // half the height, so both ends are fully round.
        inner()
    }
}

/**
 * Row-scoped label that differs from the Cancel label only in its text and style arguments.
 */
internal val okButtonLabel: @Composable() RowScope.() -> Unit = {
   Text(
       text = "OK",
       style = t(15f, 700, C.brandInk),
   )
}

/**
 * Same type as the OK label, so either fits the same slot.
 */
internal val cancelButtonLabel: @Composable() RowScope.() -> Unit = {
   Text(
       text = "Cancel",
       style = t(15f, 600, C.text2),
   )
}
