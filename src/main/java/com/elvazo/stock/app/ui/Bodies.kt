/*
 * Renders the rows and headers of lazy lists. Each val is a composable lambda that takes one row
 * model (WhRow, Attention, InvRow, TxRow or DiscRow) and draws a full-width Row, while the two
 * headers use a LazyItemScope receiver and show a large title. The models carry both the display
 * text and an onTap callback, so a tap goes back to whoever built the model, and nothing here
 * keeps state. Transaction and issue rows are drawn by TxRowView and DiscRowView; the list-level
 * vals only choose their flags.
 */
package com.elvazo.stock.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal val whRowItem = @Composable { w: WhRow ->
    Row(
        Modifier.fillMaxWidth().clickable(onClick = w.onTap).heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconWell("wh", C.line, C.text2)
        // weight(1f) gives the name all the leftover width, so the value and chevron stay pinned
        // to the right edge however long the name is.
        Text(w.name, Modifier.weight(1f), style = t(15.5f, 600))
        Text(w.v, style = t(18f, 700))
        Icn("chevR", C.text3, 18)
    }
}

internal val attentionItem = @Composable { a: Attention ->
    Row(
        Modifier.fillMaxWidth().clickable(onClick = a.onTap).heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The well colours come from the item's own tone, so each attention item chooses its
        // background and foreground.
        IconWell(a.icon, a.tone.bg, a.tone.fg)
        // The weighted column makes the title and subtitle wrap inside the remaining width instead
        // of pushing the chevron off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(a.title, style = t(15f, 600))
            Text(a.sub, style = t(13f, 400, C.text2))
        }
        Icn("chevR", C.text3, 18)
    }
}

internal val txRowItem = @Composable { it: TxRow -> TxRowView(it) }

/**
 * The LazyItemScope receiver matches the lambda type that a lazy list's item content expects, so
 * this value can be passed in as it is.
 */
internal val inventoryHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Inventory", Modifier.padding(top = 12.dp), style = t(26f, 800, ls = -0.02f))
}

internal val invRowItem = @Composable { p: InvRow ->
    Row(
        Modifier.fillMaxWidth().clickable(onClick = p.onTap).heightIn(min = 68.dp).padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(p.name, style = t(15.5f, 600))
            // FlowRow lets the flag pill drop below the subtitle when the width is short, and a
            // null flag draws nothing.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                Text(p.sub, style = t(13f, 400, C.text2))
                p.flag?.let { PillView(it, height = 20, size = 11.5f) }
            }
        }
        // The quantity sits in a capsule: a height of 44dp with a 22dp corner radius gives fully
        // rounded ends, and widthIn(min = 76.dp) keeps short quantities at one width while longer
        // ones widen the box.
        Box(Modifier.widthIn(min = 76.dp).height(44.dp).clip(RoundedCornerShape(22.dp)).border(1.dp, C.border, RoundedCornerShape(22.dp)).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            Text(p.qty, style = t(18f, 700, p.qtyColor))
        }
    }
}

internal val activityHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Activity", Modifier.padding(top = 12.dp), style = t(26f, 800, ls = -0.02f))
}

/**
 * linkable = true makes each issue row tappable and adds the chevron.
 */
internal val discRowItem = @Composable { it: DiscRow -> DiscRowView(it, linkable = true) }

/**
 * linked = true only adds the chevron, because a transaction row is tappable either way.
 */
internal val linkedTxRowItem = @Composable { it: TxRow -> TxRowView(it, linked = true) }

/** One transaction row: id, status and condition pills, route, quantity and type, time. */
@Composable
fun TxRowView(r: TxRow, linked: Boolean = false) {
    // Unlike DiscRowView, this row is always clickable, so r.onTap fires whether or not it is
    // linked.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = r.onTap).heightIn(min = 72.dp)
            .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                Mono(r.id, 12.5f, C.text2)
                PillView(r.status, height = 20, size = 11.5f)
                // A null condition shows no pill.
                r.cond?.let { PillView(it, height = 20, size = 11.5f) }
                // Not yet synced: a clock marks the row as waiting.
                if (r.waiting) Icn("clock", C.warn, 16)
            }
            Text(r.route, style = t(15.5f, 600))
            // Quantity and type are joined by a middle dot, so qty "12" and type "Out" read "12 ·
            // Out".
            Text("${r.qty} · ${r.type}", style = t(13f, 400, C.text2))
        }
        // An empty time string leaves out the time text completely, so no blank slot is drawn.
        if (r.time.isNotEmpty()) Small(r.time, C.text3, 12.5f)
        // A linked row opens another record, so it shows a chevron.
        if (linked) Icn("chevR", C.text3, 18)
    }
}

/** One issue row: kind and status pills, product, coloured quantity, place, time. */
@Composable
fun DiscRowView(r: DiscRow, linkable: Boolean = false) {
    Row(
        // Only a linkable row is tappable.
        Modifier.fillMaxWidth().then(if (linkable) Modifier.clickable(onClick = r.onTap) else Modifier)
            .heightIn(min = 72.dp).padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                PillView(r.kind, height = 20, size = 11.5f)
                PillView(r.status, height = 20, size = 11.5f)
            }
            Text(r.title, style = t(15.5f, 600))
            // The quantity line takes its colour from r.variColor, so the model decides how it is
            // highlighted.
            Text(r.vari, style = t(14f, 700, r.variColor))
            Text(r.route, style = t(13f, 400, C.text2))
        }
        // Unlike TxRowView, the time is drawn even when it is empty.
        Small(r.time, C.text3, 12.5f)
        if (linkable) Icn("chevR", C.text3, 18)
    }
}
