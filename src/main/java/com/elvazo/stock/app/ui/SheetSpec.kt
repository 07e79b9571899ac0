package com.elvazo.stock.app.ui

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.model.Condition

/** A generic sheet description — what to show, not how. */
sealed interface SheetSpec {
    /** Numeric count input: [unit], optional [value] and [expected], an [extra] kind ("", "damaged" or "both"),
     *  and an [extraQty]/[extraCond] pair passed along to [onSave]. */
    data class Count(
        val title: String,
        val sub: String,
        val unit: String,
        val value: Long?,
        val expected: Long?,
        val extra: String,
        val extraQty: Long = 0,
        val extraCond: Condition = Condition.DAMAGED,
        val saveLabel: String = "Save Count",
        val onSave: (Long, Long, Condition) -> Unit,
    ) : SheetSpec

    /** Text input with a [validate] check; [onSave] receives the entered value. */
    data class Text(
        val title: String,
        val sub: String,
        val label: String,
        val value: String,
        val placeholder: String,
        val keyboard: KeyboardType,
        val saveLabel: String,
        val validate: (String) -> String?,
        val onSave: (String) -> Unit,
    ) : SheetSpec

    /** Single-choice sheet: a [sub] text and a list of labeled [options], with [current] preselected. */
    data class Opts(
        val title: String,
        val sub: String,
        val options: List<Opt>,
        val current: String?,
        val onPick: (String) -> Unit,
    ) : SheetSpec

    /**
     * One option row, used by both Opts and Multi. The callbacks and the current, sel and quick
     * fields there all carry plain strings, so [value] is the field they line up with, while
     * [label] is only display text. [sub] defaults to empty. Since this is a data class, two rows
     * with equal fields compare equal.
     */
    data class Opt(val value: String, val label: String, val sub: String = "")

    /** Product picker.
     *  - [key]: product key as seed
     *  - [loc]: optional location key
     *  - [bucket]: condition bucket
     *  - [q]: initial text filter
     *  - [showAvail]: whether availability is shown
     *  - [onPick]: optional callback receiving the picked key */
    data class Prod(
        val key: String,
        val loc: String?,
        val bucket: Condition,
        val q: String = "",
        val showAvail: Boolean = true,
        val onPick: ((String) -> Unit)? = null,
    ) : SheetSpec

    /** Multi-select picker over [opts] with current selection [sel]; [quick] holds
     *  preset rows (label → values). */
    data class Multi(
        val title: String,
        val sub: String,
        val opts: List<Opt>,
        val sel: List<String>,
        val quick: List<Pair<String, List<String>>> = emptyList(),
        val applyLabel: String = "Apply",
        val onApply: (List<String>) -> Unit,
    ) : SheetSpec

    /** Date-range picker with [from]/[to] values and [presets] (label, from, to);
     *  [single] marks a single-date selection. */
    data class Range(
        val title: String,
        val sub: String,
        val from: String,
        val to: String,
        val single: Boolean,
        val presets: List<Triple<String, String, String>>,
        val applyLabel: String,
        val onApply: (String, String) -> Unit,
    ) : SheetSpec
}
