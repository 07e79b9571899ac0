package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

/**
 * Data models of the bottom sheets. These types describe ONLY the presentation;
 * the actions arrive as callbacks.
 */
sealed interface SheetModel {
    /**
     * Every variant overrides title and sub, so header text can be read from any SheetModel
     * without matching on the variant first. A new variant must supply both.
     */
    val title: String
    /**
     * sub is a plain String, not nullable, so each variant must pass a value even when it has no
     * subtitle.
     */
    val sub: String

    /** Single choice: a list of options with a check on the chosen one. */
    data class Options(
        override val title: String,
        override val sub: String,
        val options: List<Option>,
    ) : SheetModel

    /** Multiple choice: quick chips and, below, options with checks; at the foot, an Apply button. */
    data class Multi(
        override val title: String,
        override val sub: String,
        val quick: List<Chip>,
        val options: List<Option>,
        val applyLabel: String,
        val canApply: Boolean,
        val onApply: () -> Unit,
    ) : SheetModel

    /** A single text input. `onSave` runs on save. */
    data class TextEntry(
        override val title: String,
        override val sub: String,
        val label: String,
        val value: String,
        val placeholder: String,
        val keyboard: KeyboardType,
        val onChange: (String) -> Unit,
        val err: String,
        val saveLabel: String,
        val canSave: Boolean,
        val onSave: () -> Unit,
    ) : SheetModel

    /** Date range: preset chips and start/end; only the apply button.
     *  If `single`, only `from` is used. */
    data class Range(
        override val title: String,
        override val sub: String,
        val presets: List<Chip>,
        val single: Boolean,
        val from: String,
        val to: String,
        val onFrom: (String) -> Unit,
        val onTo: (String) -> Unit,
        val err: String,
        val applyLabel: String,
        val onApply: () -> Unit,
    ) : SheetModel

    /** Count with +/−: expected, counted and variance. */
    data class Count(
        override val title: String,
        override val sub: String,
        val unit: String,
        val value: String,
        val onValue: (String) -> Unit,
        val onMinus: () -> Unit,
        val onPlus: () -> Unit,
        val expected: String?,
        val variance: String,
        val varianceColor: Color,
        val onMatch: (() -> Unit)?,
        val extra: CountExtra?,
        val saveLabel: String,
        val canSave: Boolean,
        val onSave: () -> Unit,
    ) : SheetModel

    /** Catalogue: search box + list of products. */
    data class Products(
        override val title: String,
        override val sub: String,
        val q: String,
        val onQ: (String) -> Unit,
        val rows: List<ProdRow>,
    ) : SheetModel

    /**
     * Options and Multi share this row type, so both list the same way. sub defaults to "" and can
     * be omitted. onTap takes part in data class equality by function identity, so rebuilding the
     * lambda makes otherwise equal rows compare unequal.
     */
    data class Option(val label: String, val sub: String = "", val on: Boolean, val onTap: () -> Unit)
    data class ProdRow(val name: String, val sub: String, val avail: String, val availLabel: String,
        val disabled: Boolean, val onTap: () -> Unit)
}
