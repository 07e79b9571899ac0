package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

// Block types of a screen's content. Tone and DiscRow are declared elsewhere.
sealed interface ContentBlock {
    data class Head(val title: String) : ContentBlock
    data class Hero(val icon: String, val tone: Tone, val title: String, val id: String, val sub: String) : ContentBlock
    data class Fixed(val label: String, val value: String, val hint: String = "") : ContentBlock
    data class H1(val text: String) : ContentBlock
    data class Empty(val icon: String, val title: String, val sub: String) : ContentBlock
    /**
     * Not a ContentBlock itself; it only appears as a row inside Effects.
     */
    data class Effect(val loc: String, val delta: String, val color: Color)
    data class Effects(val label: String, val rows: List<Effect>) : ContentBlock
    data class FilePick(val onPick: () -> Unit) : ContentBlock
    /**
     * Equality includes onTap by reference, so rebuilding with a new lambda makes otherwise
     * identical blocks unequal.
     */
    data class Confirm(val text: String, val on: Boolean, val error: Boolean, val onTap: () -> Unit) : ContentBlock
    /**
     * Like Effect, only a row inside Count, not a block.
     */
    data class CountRow(val name: String, val sub: String, val value: String, val has: Boolean, val onTap: () -> Unit)
    data class Count(val rows: List<CountRow>) : ContentBlock
    data class DiscList(val rows: List<DiscRow>) : ContentBlock
}
