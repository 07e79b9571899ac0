package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

// Nested block types, each a plain data holder for one kind of screen block.
sealed interface ContentBlock {
    data class Text(val label: String, val text: String) : ContentBlock
    /**
     * Equality also compares onChange, so two TextAreas with the same text but separately created
     * lambdas are unequal.
     */
    data class TextArea(
        val label: String, val opt: String, val value: String, val placeholder: String,
        val onChange: (String) -> Unit, val error: Boolean = false,
    ) : ContentBlock
    data class Timeline(val label: String, val items: List<TimelineItem>) : ContentBlock
    /**
     * A row type used inside Timeline. It does not implement ContentBlock, so it cannot stand
     * alone as a block.
     */
    data class TimelineItem(val title: String, val sub: String, val on: Boolean = true)
    data class Thumbs(val label: String, val items: List<Thumb>) : ContentBlock
    data class Thumb(val label: String, val ref: String?)
    data class Toggle(val label: String, val sub: String, val on: Boolean, val onTap: () -> Unit) : ContentBlock
    data class Trail(val label: String, val sub: String, val rows: List<TrailRow>) : ContentBlock
    data class TrailRow(
        val id: String, val t: String,
        val r: String, val color: Color,
    )
    data class TxList(val rows: List<TxRow>) : ContentBlock
}
