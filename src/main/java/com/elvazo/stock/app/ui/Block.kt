package com.elvazo.stock.app.ui

import androidx.compose.ui.text.input.KeyboardType

// The Block interface and its nested data classes: input field, key/value rows, line items,
// line lists and loading states.
sealed interface Block {

    data class Input(
        val label: String,
        val value: String,
        val placeholder: String,
        val onChange: (String) -> Unit,
        val keyboard: KeyboardType = KeyboardType.Text,
        val error: Boolean = false,
        val opt: String = "",
    ) : Block

    data class Kv(val rows: List<KvRow>) : Block

    /**
     * Not a Block, so a row appears only inside Kv.
     */
    data class KvRow(
        val k: String, val v: String, val mono: Boolean = false,
    )

    /**
     * Not a Block itself, so it appears only inside Lines. Its lambdas take part in equals, so two
     * items built with fresh lambdas never compare equal.
     */
    data class LineItem(
        val name: String,
        val avail: String,
        val qty: String,
        val unit: String,
        val err: String,
        val errBorder: Boolean,
        val cond: Pill?,
        val onMinus: () -> Unit,
        val onPlus: () -> Unit,
        val onInput: (String) -> Unit,
        val onRemove: () -> Unit,
    )

    data class Lines(
        val label: String,
        val lines: List<LineItem>,
        val onAdd: () -> Unit,
        val note: String = "",
    ) : Block

    /**
     * Only text is required; sub defaults to empty.
     */
    data class Loading(val text: String, val sub: String = "") : Block
}
