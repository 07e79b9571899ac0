package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

sealed interface ContentBlock {

    data class Seg(val items: List<SegItem>, val label: String? = null) : ContentBlock

    data class SegItem(val label: String, val on: Boolean, val onTap: () -> Unit)

    /** Campo de búsqueda con texto de ayuda. */
    data class Search(val value: String, val placeholder: String, val onChange: (String) -> Unit) : ContentBlock

    data class Status(val type: String, val time: String, val pill: Pill) : ContentBlock

    data class Tally(val items: List<TallyItem>, val onTap: (() -> Unit)? = null) : ContentBlock

    data class TallyItem(val k: String, val v: String, val color: Color = Palette.text)

    /** Filas omitidas, con su motivo. */
    data class Skips(val label: String, val rows: List<SkipRow>) : ContentBlock

    data class SkipRow(val row: String, val text: String, val reason: String, val onMap: (() -> Unit)? = null, val color: Color? = null)

    /** Selector embebido en la forma. */
    data class Select(
        val label: String,
        val value: String,
        val placeholder: String,
        val error: Boolean = false,
        val onTap: () -> Unit,
        val onAdd: (() -> Unit)? = null,
    ) : ContentBlock

    data class Spacer(val height: Int) : ContentBlock
}
