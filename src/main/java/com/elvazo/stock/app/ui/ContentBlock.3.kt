package com.elvazo.stock.app.ui

/**
 * Content model for the app's screens: one sealed hierarchy of content blocks
 * (KPIs, lists, status rows, action sets, feeds, menus, notices).
 */
sealed interface ContentBlock {
    /** A row of KPI tiles. */
    data class Metrics(val items: List<Metric>) : ContentBlock

    /**
     * A title/subtitle/stat row. [offTitle]/[offSub] are an alternate title and
     * badge for offline rows; [fresh] flags a row to be tinted as fresh.
     */
    data class Levels(
        val title: String,
        val sub: String,
        val stat: String,
        val offline: Boolean,
        val offTitle: String? = null,
        val offSub: String? = null,
        val fresh: Boolean = false,
    ) : ContentBlock

    /** A labeled value row. */
    data class Status(
        val iconHTML: String,
        val tone: String,
        val label: String,
        val value: String,
        val sub: String,
    ) : ContentBlock

    /** A set of resolved action buttons. */
    data class Actions(val buttons: List<ResolvedButton>) : ContentBlock

    /** A chart primitive mapped to a native cue. */
    data class Feed(val feed: FeedKind) : ContentBlock

    /** A grid of tiles built from [json]; [tileArgs] maps each tile to its action. */
    data class PosChips(val json: String, val tileArgs: List<TileArgs>) : ContentBlock

    /** A bullet list of explanatory lines. */
    data class Bullets(val items: List<String>) : ContentBlock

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
}
