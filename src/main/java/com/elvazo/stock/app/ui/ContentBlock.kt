package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

sealed interface ContentBlock {
    data class Banner(val tone: Tone, val icon: String, val title: String, val text: String) : ContentBlock
    data class Bullets(val label: String, val items: List<String>) : ContentBlock
    data class ChipRow(val chips: List<Chip>) : ContentBlock
    /**
     * Equality includes the lambdas, so a block rebuilt with new lambda instances never compares
     * equal to the old one.
     */
    data class Chips(
        val label: String, val chips: List<Pair<String, () -> Unit>>, val addLabel: String,
        val opt: String = "", val onAdd: () -> Unit
    ) : ContentBlock
    data class Btn(val label: String, val style: String, val icon: String? = null, val onTap: () -> Unit) : ContentBlock
    data class Cmp(val headers: List<String>, val rows: List<CmpRow>) : ContentBlock
    /**
     * Row types are not blocks themselves; they appear only inside Cmp or Bal.
     */
    data class CmpRow(val name: String, val a: String, val b: String, val c: String, val cColor: Color)
    data class Bal(val inLabel: String, val outLabel: String, val rows: List<BalRow>) : ContentBlock
    data class BalRow(val name: String, val unit: String, val bf: String, val inQty: String, val out: String, val bal: String)
}
