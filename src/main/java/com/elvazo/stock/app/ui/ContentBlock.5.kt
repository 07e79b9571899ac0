package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Sealed, so a when over ContentBlock can omit an else branch; adding a block kind here makes
 * those whens fail to compile until handled.
 */
sealed interface ContentBlock {

    /** A file shown line by line, with a download action. */
    data class RawFile(
        val label: String,
        val sub: String,
        val lines: List<RawLine>,
        val onDownload: () -> Unit
    ) : ContentBlock

    /**
     * Row types like this are not ContentBlocks themselves; they appear only inside a block's
     * list.
     */
    data class RawLine(val n: String, val text: String, val color: Color)

    data class Recon(
        val rows: List<ReconRow>
    ) : ContentBlock

    data class ReconRow(val name: String, val pill: Pill, val line1: String, val line2: String)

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

    data class Request(
        val title: String,
        val sub: String,
        val lines: List<PLine>,
        val onFulfil: () -> Unit,
        val onNew: () -> Unit
    ) : ContentBlock

    data class Rows(
        val label: String?,
        val rows: List<TxRow>
    ) : ContentBlock

    data class Rules(
        val label: String,
        val items: List<Pair<String, String>>
    ) : ContentBlock
}
