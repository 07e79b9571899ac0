package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.ReceiptEditCommand
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.ReceiptEdit
import com.elvazo.stock.model.ReceiptEditReason
import com.elvazo.stock.rules.StockRules
import java.time.Instant

/** Opens the receipt correction for [t], starting from its recorded quantities. */
private fun S.startReceiptEdit(t: Doc) = with(st) {
    push("rce", "id" to t.id)
    // The qty map is keyed by productId and starts at the recorded quantities. If a product
    // appears on two lines, the last line's quantity wins.
    setD("flow" to "rce", "txId" to t.id, "qty" to t.lines.associate { it.productId to it.qty }, "reason" to "", "remarks" to "", "showErr" to false)
    markClean()
}

/** Receipt edit — admin correction */
fun S.receiptEditScreen(): Screen {
    // An unknown or missing txId shows an empty screen instead of failing.
    val t = data.docById[ds("txId")] ?: return Screen("Edit Receipt", body = Body.Blocks(emptyList()))
    @Suppress("UNCHECKED_CAST")
    val qty = ui.d["qty"] as? Map<String, Long> ?: emptyMap()
    val dest = t.to
    val changes = t.lines.mapNotNull { l ->
        val after = qty[l.productId] ?: l.qty
        if (after != l.qty) Triple(l.productId, l.qty, after) else null
    }
    // Blocks the save if applying a changed line's difference to current stock at the destination
    // would go below zero. For example, stock 15 with a line changed from 500 to 480 gives 15 - 20
    // = -5.
    val negative = changes.firstOrNull { data.qty(dest, it.first) + (it.third - it.second) < 0 }
    val reason = ReceiptEditReason.entries.firstOrNull { it.name == ds("reason") }
    val remarks = ds("remarks").trim()
    val ok = changes.isNotEmpty() && reason != null && remarks.isNotBlank() && negative == null

    fun save() {
        // This cannot be null here: the save button is disabled unless ok, and ok requires a
        // reason.
        val r = reason!!
        // Every receipt line is sent, not just changed ones. Unchanged lines carry their recorded
        // quantity.
        val inputs = t.lines.map { LineInput(it.productId, qty[it.productId] ?: it.qty) }
        val (movements, lineDiffs) = StockRules.receiptEdit(t, inputs)
        // The adjustment's lines carry signed differences. For example, recorded 500 set to 480
        // gives a line of -20.
        val vAdj = Doc(
            id = st.tempId("ADJ"), type = DocType.ADJUSTMENT, status = DocStatus.COMPLETED, prefix = "ADJ",
            to = dest, date = Instant.now().toString(), user = me?.name ?: "",
            lines = lineDiffs.map { DocLine(it.productId, it.to - it.from) },
            movements = movements, refId = t.id, refNo = "Receipt ${t.id} corrected · ${r.label}"
        )
        // Keeps the first recorded lines across repeated corrections. Later edits never overwrite
        // origLines once it is set.
        val next = t.copy(
            origLines = t.origLines ?: t.lines,
            lines = t.lines.map { it.copy(qty = qty[it.productId] ?: it.qty) },
            edits = t.edits + ReceiptEdit(Instant.now().toString(), me?.name ?: "", r, ds("remarks").trim(), lineDiffs)
        )
        val cmd = ReceiptEditCommand(t.id, inputs, r, ds("remarks").trim())
        // The server command is queued together with the local effects: the movements, the updated
        // receipt and the adjustment document.
        st.enqueue(
            "receipt.edit", apiJson.encodeToJsonElement(ReceiptEditCommand.serializer(), cmd),
            Effects(movements, listOf(next, vAdj)), "Correct ${t.id}"
        )
        st.done(
            Done(
                "check", Tone.ok, "Receipt corrected",
                "${t.id} updated. Change logged in the audit trail.", t.id, null,
                listOf(B.KvRow("Movement", "${t.manufacturer ?: "Manufacturer"} → ${L(dest)}")),
                movementEffects(movements)
            )
        )
    }

    return Screen(
        "Edit Receipt", "${t.id} · ${t.manufacturer ?: "Manufacturer"} → ${L(dest)}",
        foot = Foot(
            FootBtn("Save Correction", ifOk(ok) { st.dialog(DialogModel("receive", Tone.brand,
                "Save correction",
                "${changes.joinToString(" · ") { "${P(it.first).name}: ${sn(it.third - it.second)} ${us(it.first)}" }}. Available stock at ${L(dest)} will update now.",
                listOf(DialogAction("Save Correction", "p", ::save), DialogAction("Go Back", "s", { st.dialog(null) })))) }, disabled = !ok),
            FootBtn("Cancel", { st.pop() }),
            left = if (changes.isEmpty()) "No changes yet" else "${changes.size} ${if (changes.size == 1) "product" else "products"} changed",
            leftSub = changes.joinToString(" · ") { "${sn(it.third - it.second)} ${us(it.first)}" },
            reason = if (ok) "" else when {
                // Only one hint is shown, in this order of priority.
                changes.isEmpty() -> "Change at least one quantity."
                negative != null -> "${P(negative.first).name} would go below zero at ${L(dest)}."
                reason == null -> "Choose a reason."
                else -> "Describe the correction."
            }
        ),
        body = Body.Blocks(
            listOf(
                B.Banner(
                    Tone.info, "info", "Admin correction",
                    "Set the correct received quantity. The difference is applied to available stock at ${L(dest)} and logged with your name."
                )
            ) + t.lines.map { l ->
                val q = qty[l.productId] ?: l.qty
                // Quantities below zero are stored as zero.
                val setQty = { v: Long -> st.setD("qty" to qty + (l.productId to v.coerceAtLeast(0))) }
                // The stock error appears only once showErr is set, which starts false.
                B.Qty(
                    name = P(l.productId).name, value = q.toString(), unit = P(l.productId).unit.plural,
                    sub = "Recorded ${n(l.qty)}${if (q != l.qty) " · change ${sn(q - l.qty)}" else ""}",
                    error = if (negative?.first == l.productId && showErr) "Not enough stock for this change." else "",
                    onDec = { setQty(q - 1) },
                    onInc = { setQty(q + 1) },
                    onSet = { setQty(it.toLongOrNull() ?: 0L) }
                )
            } + B.Radio(
                "Reason for correction",
                ReceiptEditReason.entries.map { r ->
                    B.RadioOpt(r.label, r.hint, reason == r, onClick = { st.setD("reason" to r.name) })
                }
            ) + B.TextArea(
                "Remarks", "Required", ds("remarks"),
                "e.g. Delivery note shows 480, not 500",
                onSet = { st.setD("remarks" to it) })
        )
    )
}
