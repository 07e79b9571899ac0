/*
 * Describes a screen's content as immutable values of the sealed type B. Each value is one kind of
 * block, with its text already formatted as strings and its user actions passed in as lambdas. Row
 * and item classes nested here, such as CmpRow, RecvRow or LineItem, do not implement B; they
 * appear only inside the list of the block that holds them. Because B is sealed, a when expression
 * over B is checked for exhaustiveness, so adding a block kind makes such a when stop compiling
 * until it handles the new case.
 */
package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

/** The blocks of a screen's content; ContentBlock and Block are its earlier names. */
typealias ContentBlock = B
/**
 * Both aliases name the same type as B, so declaring a block with ContentBlock, Block or B as its
 * supertype makes no difference to typing or matching.
 */
typealias Block = B

/**
 * Data class equality and hashCode here include the lambda fields, so two blocks with identical
 * text are equal only if their callbacks are equal too.
 */
sealed interface B {
    data class Banner(val tone: Tone, val icon: String, val title: String, val text: String) : ContentBlock
    data class Bullets(val label: String, val items: List<String>) : ContentBlock
    data class ChipRow(val chips: List<Chip>) : ContentBlock
    /**
     * Each chip is a label paired with its own tap action; onAdd has no default and comes last, so
     * it can be passed as a trailing lambda, while opt falls back to an empty string.
     */
    data class Chips(
        val label: String, val chips: List<Pair<String, () -> Unit>>, val addLabel: String,
        val opt: String = "", val onAdd: () -> Unit
    ) : ContentBlock
    data class Btn(val label: String, val style: String, val icon: String? = null, val onTap: () -> Unit) : ContentBlock
    /**
     * Each CmpRow gives one value each for a, b and c; nothing here checks the header count
     * against that shape, and only c carries its own color.
     */
    data class Cmp(val headers: List<String>, val rows: List<CmpRow>) : ContentBlock
    data class CmpRow(val name: String, val a: String, val b: String, val c: String, val cColor: Color)
    /**
     * BalRow quantities are preformatted strings, so nothing here computes bal or checks it
     * against bf, inQty and out.
     */
    data class Bal(val inLabel: String, val outLabel: String, val rows: List<BalRow>) : ContentBlock
    data class BalRow(val name: String, val unit: String, val bf: String, val inQty: String, val out: String, val bal: String)

    data class Head(val title: String) : ContentBlock
    data class Hero(val icon: String, val tone: Tone, val title: String, val id: String, val sub: String) : ContentBlock
    data class Fixed(val label: String, val value: String, val hint: String = "") : ContentBlock
    data class H1(val text: String) : ContentBlock
    data class Empty(val icon: String, val title: String, val sub: String) : ContentBlock
    data class Effect(val loc: String, val delta: String, val color: Color)
    data class Effects(val label: String, val rows: List<Effect>) : ContentBlock
    data class FilePick(val onPick: () -> Unit) : ContentBlock
    /**
     * on and error are separate flags, so a block can be off and flagged at once; onTap takes no
     * value, so the caller decides how on changes.
     */
    data class Confirm(val text: String, val on: Boolean, val error: Boolean, val onTap: () -> Unit) : ContentBlock
    data class CountRow(val name: String, val sub: String, val value: String, val has: Boolean, val onTap: () -> Unit)
    data class Count(val rows: List<CountRow>) : ContentBlock
    data class DiscList(val rows: List<DiscRow>) : ContentBlock

    /** A note callout. */
    data class Note(val text: String) : ContentBlock

    /** One location card: name, kind, available/damaged/expired counts and a tap action. */
    data class LocCard(
        val name: String,
        val kind: String,
        val avail: String,
        val damaged: String,
        val expired: String,
        val onTap: () -> Unit,
    )

    /** A list of location cards. */
    data class LocCards(val rows: List<LocCard>) : ContentBlock

    /** One toggle chip: label, selected state and a tap action. */
    data class MChip(
        val label: String,
        val on: Boolean,
        val onTap: () -> Unit,
    )

    /** A labeled row of toggle chips. */
    data class MChips(val label: String, val sub: String, val chips: List<MChip>) : ContentBlock

    /** One master-data row: name, subtitle, inactive flag and a tap action. */
    data class MRow(
        val name: String,
        val sub: String,
        val inactive: Boolean,
        val onTap: () -> Unit,
    )

    /** A list of master-data rows. */
    data class MRows(val rows: List<MRow>) : ContentBlock

    /** A vertical list of full-width menu tiles. */
    data class Menu(val items: List<MenuItem>) : ContentBlock

    /** A goods movement: source, destination, middle label and an optional destination subtitle. */
    data class Move(
        val from: String,
        val to: String,
        val mid: String,
        val toSub: String = "",
    ) : ContentBlock

    /** One in-app notification row. */
    data class NoticeRow(
        val icon: String,
        val tone: Tone,
        val title: String,
        val body: String,
        val time: String,
        val unread: Boolean,
        val onTap: () -> Unit,
    )

    /** The in-app notifications inbox rows. */
    data class Notices(val rows: List<NoticeRow>) : ContentBlock


    /** A product line: product name + quantity + condition. */
    data class PLine(val name: String, val qty: String, val cond: Pill? = null)
    /**
     * total is passed in, not summed from lines, since each qty is a string; callers keep the two
     * consistent.
     */
    data class PLines(val label: String, val lines: List<PLine>, val total: String) : ContentBlock

    /** Photo field with actions to take, pick or retake the photo. */
    data class Photo(
        val label: String, val ref: String?, val sub: String, val error: Boolean, val optional: Boolean,
        val onTake: () -> Unit, val onPick: () -> Unit, val onRetake: () -> Unit
    ) : ContentBlock

    /** Profile header: avatar + name + role. */
    data class Profile(val initials: String, val name: String, val role: String) : ContentBlock

    /** Numeric stepper (quantities). */
    data class Qty(
        val label: String, val value: String, val unit: String, val hint: String,
        val err: String, val onMinus: () -> Unit, val onPlus: () -> Unit, val onInput: (String) -> Unit
    ) : ContentBlock

    /** One option of an exclusive group. */
    data class RadioOpt(val label: String, val sub: String = "", val on: Boolean, val onTap: () -> Unit)
    /**
     * Each RadioOpt keeps its own on flag, so whether the group stays exclusive depends on how the
     * caller sets them; error defaults to false.
     */
    data class Radio(val label: String, val options: List<RadioOpt>, val error: Boolean = false) : ContentBlock


    /** A file shown line by line, with a download action. */
    data class RawFile(
        val label: String,
        val sub: String,
        val lines: List<RawLine>,
        val onDownload: () -> Unit
    ) : ContentBlock

    /**
     * n is a String, so line numbers arrive as text, and each line carries its own color.
     */
    data class RawLine(val n: String, val text: String, val color: Color)

    data class Recon(
        val rows: List<ReconRow>
    ) : ContentBlock

    data class ReconRow(val name: String, val pill: Pill, val line1: String, val line2: String)

    /**
     * showExpected defaults to true, and each RecvRow still carries an expected string whatever
     * the flag is.
     */
    data class Recv(
        val rows: List<RecvRow>,
        val showExpected: Boolean = true
    ) : ContentBlock

    data class RecvRow(
        val name: String,
        val sub: String,
        val subColor: Color,
        val expected: String,
        val received: String,
        val state: String,
        val onTap: () -> Unit
    )

    /**
     * Request reuses PLine for its lines, and onFulfil and onNew take no argument, so the caller's
     * closures must already know which request they act on.
     */
    data class Request(
        val title: String,
        val sub: String,
        val lines: List<PLine>,
        val onFulfil: () -> Unit,
        val onNew: () -> Unit
    ) : ContentBlock

    /**
     * Rows and TxList both hold TxRow values; Rows adds a label that may be null, and TxList has
     * none.
     */
    data class Rows(
        val label: String?,
        val rows: List<TxRow>
    ) : ContentBlock

    data class Rules(
        val label: String,
        val items: List<Pair<String, String>>
    ) : ContentBlock


    /**
     * As with Radio, each SegItem has its own on flag, so keeping one item selected is up to the
     * caller; label is optional.
     */
    data class Seg(val items: List<SegItem>, val label: String? = null) : ContentBlock

    data class SegItem(val label: String, val on: Boolean, val onTap: () -> Unit)

    /** Search field with a hint text. */
    data class Search(val value: String, val placeholder: String, val onChange: (String) -> Unit) : ContentBlock

    data class Status(val type: String, val time: String, val pill: Pill) : ContentBlock

    /**
     * onTap is nullable and defaults to null, so a tally can be built without a tap action.
     */
    data class Tally(val items: List<TallyItem>, val onTap: (() -> Unit)? = null) : ContentBlock

    /**
     * The default C.text is evaluated each time a TallyItem is built without an explicit color.
     */
    data class TallyItem(val k: String, val v: String, val color: Color = C.text)

    /** Skipped rows, with their reason. */
    data class Skips(val label: String, val rows: List<SkipRow>) : ContentBlock

    /**
     * onMap and color both default to null, so a skipped row may carry neither a map action nor
     * its own color.
     */
    data class SkipRow(val row: String, val text: String, val reason: String, val onMap: (() -> Unit)? = null, val color: Color? = null)

    /** A picker embedded in the form. */
    data class Select(
        val label: String,
        val value: String,
        val placeholder: String,
        val error: Boolean = false,
        val onTap: () -> Unit,
        val onAdd: (() -> Unit)? = null,
    ) : ContentBlock

    data class Spacer(val height: Int) : ContentBlock

    data class Text(val label: String, val text: String) : ContentBlock
    /**
     * onChange comes before error, so it is passed by position or by name, not as a trailing
     * lambda.
     */
    data class TextArea(
        val label: String, val opt: String, val value: String, val placeholder: String,
        val onChange: (String) -> Unit, val error: Boolean = false,
    ) : ContentBlock
    data class Timeline(val label: String, val items: List<TimelineItem>) : ContentBlock
    data class TimelineItem(val title: String, val sub: String, val on: Boolean = true)
    data class Thumbs(val label: String, val items: List<Thumb>) : ContentBlock
    data class Thumb(val label: String, val ref: String?)
    data class Toggle(val label: String, val sub: String, val on: Boolean, val onTap: () -> Unit) : ContentBlock
    data class Trail(val label: String, val sub: String, val rows: List<TrailRow>) : ContentBlock
    data class TrailRow(
        val id: String, val time: String,
        val label: String, val color: Color,
    )
    data class TxList(val rows: List<TxRow>) : ContentBlock


    /**
     * keyboard defaults to KeyboardType.Text, error to false and opt to an empty string; onChange
     * has no default and is not last, so it cannot be a trailing lambda.
     */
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
     * mono defaults to false and is set per row, so one Kv block can mix rows with and without it.
     */
    data class KvRow(
        val k: String, val v: String, val mono: Boolean = false,
    )

    /**
     * err holds message text, while errBorder is a separate flag, so the two can disagree; cond
     * may be null, and onInput receives the raw typed string.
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

    /**
     * note defaults to an empty string and follows onAdd, so onAdd cannot be passed as a trailing
     * lambda.
     */
    data class Lines(
        val label: String,
        val lines: List<LineItem>,
        val onAdd: () -> Unit,
        val note: String = "",
    ) : Block

    data class Loading(val text: String, val sub: String = "") : Block
}
