/*
 * Runs the receiving flow for a transfer or return in transit: starting it, the count screen, the
 * discrepancy screen, and applying the receipt. startReceiving puts a "counts" map of ReceiveDraft
 * per product into flow state. The count sheet in recvRows replaces entries in that map through
 * setD, and calc, tally and receivedTotals read it again through recv() each time a screen is
 * built. Confirming applies the receipt directly only when every line is counted and none differs
 * from the sent quantity; otherwise the user goes to "rd", which needs full counts, a reason and
 * remarks. applyReceive turns the counts into ReceiveLine inputs, runs StockRules.receive,
 * enqueues a DELIVERY_RECEIVE op and shows a Done screen listing the stock effects.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.DeliveryReceive
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.ReceiveLine
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.ReceiveDraft
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.ReceiveReason
import com.elvazo.stock.rules.StockRules
import java.time.Instant
import java.util.UUID
import kotlin.math.min

// ════════════════════════════════════════════════════════════════════════════
//  Receiving — confirm receipt or raise a discrepancy.
// ════════════════════════════════════════════════════════════════════════════

/** Starts receiving a delivery in transit; a settled one opens its record instead. */
fun S.startReceiving(id: String) {
    val doc = data.docById[id]
    // An unknown id stops here with a toast, before any status or sync check.
    if (doc == null)                                { st.toast("Delivery not found"); return }
    if (doc.status != DocStatus.TRANSIT) {
        // Already settled → show its record.
        st.push("txn", "id" to id); return
    }
    // Docs still listed in pendingIds are refused with a toast, so receiving starts only on
    // deliveries that have synced.
    if (doc.id in data.pendingIds) { st.toast("This delivery hasn't synced yet"); return }
    // The back stack becomes home then rin. Every line starts with a null received count and zero
    // damage, which calc counts as unchecked. associate keeps one entry per productId, so
    // duplicate product lines share a single draft.
    st.startFlow(
        listOf(Route("home"), Route("rin", mapOf("id" to id))),
        mapOf("flow" to "rin", "txId" to id,
            "counts" to doc.lines.associate { it.productId to ReceiveDraft(null, 0L) }),
    )
}

/**
 * unchecked is the number of lines with no count, and uncheckedQty holds their expected
 * quantities. variance is set when any counted line differs from expected, and damage when any
 * counted line has damaged units.
 */
private class Calc(
    val unchecked: Int,
    val uncheckedQty: List<Pair<String, Long>>,
    val variance: Boolean,
    val damage: Boolean,
)

/**
 * Example: A expects 10 and counted 10, B expects 5 and is not counted, C expects 4 and counted 3.
 * The result is unchecked 1, uncheckedQty [B to 5] and variance true.
 */
private fun S.calc(d: Doc): Calc {
    val counts = recv()
    var unchecked = 0
    val missed = mutableListOf<Pair<String, Long>>()
    var variance = false
    var damage = false
    for (l in d.lines) {
        val c = counts[l.productId]
        // A missing entry and a null count both mean unchecked. continue skips the variance and
        // damage checks, so an unchecked line never sets either flag.
        if (c?.recv == null) { unchecked++; missed.add(l.productId to l.qty); continue }
        if (c.recv != l.qty) variance = true
        if (c.dmg > 0) damage = true
    }
    return Calc(unchecked, missed, variance, damage)
}

/**
 * Builds one count row per doc line. The sub text takes the first case that applies: unchecked,
 * then variance, then damage, then match.
 */
private fun S.recvRows(d: Doc): List<B.RecvRow> {
    val isReturn = d.type == DocType.RETURN
    val counts = recv()
    return d.lines.map { line ->
        val p = P(line.productId)
        val c = counts[line.productId]
        val r = c?.recv; val dmg = c?.dmg ?: 0L
        val variance = r != null && r != line.qty
        val subText = when {
            r == null -> "Not checked yet"
            // The variance text is the signed difference r − qty, so 10 counted of 12 gives −2.
            variance  -> "${sn(r - line.qty)} ${p.unit.short} variance"
            // Damage is shown only when the count matches; the good figure is counted minus
            // damaged, so 10 counted with 3 damaged gives 7 good.
            dmg > 0   -> "$dmg damaged · ${r - dmg} good"
            else      -> "Matches" + (if (isReturn) " · ${line.condition.label.lowercase()}" else "")
        }
        val subColor = when {
            r == null -> C.text3; variance -> C.err
            dmg > 0   -> C.warn;  else     -> C.ok
        }
        B.RecvRow(
            p.name, subText, subColor,
            n(line.qty),
            if (r != null) n(r) else "Count",
            when {
                // Damage does not change the tag: a matching count with damaged units is still
                // "match".
                r == null -> "unchecked"; variance -> "differs"; else -> "match"
            },
            {
                // Opens the count sheet prefilled with the current count, which is null when
                // unchecked, and the current damage. For returns the damage label is empty. On
                // save, the callback writes a new ReceiveDraft that replaces this product's draft
                // and closes the sheet; the third callback value is ignored.
                st.sheet(SheetSpec.Count(
                    p.name,
                    "Expected ${qtyText(line.productId, line.qty)}" +
                        if (isReturn) " · condition: ${line.condition.label.lowercase()}" else "",
                    p.unit.plural, r, line.qty,
                    if (isReturn) "" else "damaged",
                    dmg,
                ) { rec, dmgN, _ ->
                    st.setD("counts" to (recv() + (line.productId to ReceiveDraft(rec, dmgN))))
                    st.sheet(null)
                })
            },
        )
    }
}

/**
 * When every line uses the same unit it shows quantity totals. With mixed units it counts products
 * instead, because quantities in different units can't be added.
 */
private fun S.tally(d: Doc): B.Tally {
    val counts = recv()
    val units = d.lines.map { data.unit(it.productId) }.toSet()
    if (units.size == 1) {
        // Same unit → real quantity totals.
        val exp  = d.lines.sumOf { it.qty }
        // Unchecked lines add 0, so got undercounts until every line is counted. Variance
        // therefore shows "—" and a neutral colour while any line is unchecked. Example: 30
        // expected with two of three lines counted at 10 each gives got 20, but no variance
        // figure.
        val got  = d.lines.sumOf { counts[it.productId]?.recv ?: 0L }
        val dmg  = d.lines.sumOf { counts[it.productId]?.dmg ?: 0L }
        val incomplete = d.lines.any { counts[it.productId]?.recv == null }
        val diff = got - exp
        val diffColor = when { incomplete -> C.text3; diff == 0L -> C.ok; else -> C.err }
        return B.Tally(buildList {
            add(B.TallyItem("Expected", n(exp)))
            add(B.TallyItem("Received", n(got)))
            // Returns get no Damaged tile, matching applyReceive, which sends zero damage for
            // returns.
            if (d.type != DocType.RETURN)
                add(B.TallyItem(
                    "Damaged", n(dmg),
                    if (dmg > 0) C.warn else C.text))
            add(B.TallyItem(
                "Variance", if (incomplete) "—" else sn(diff), diffColor))
        })
    }
    // Mixed units → product counts, never pretend one sum.
    val counted = d.lines.count { counts[it.productId]?.recv != null }
    // Only counted lines whose count differs from expected are counted; unchecked lines are not.
    val differ  = d.lines.count { val r = counts[it.productId]?.recv; r != null && r != it.qty }
    return B.Tally(listOf(
        B.TallyItem("Products", d.lines.size.toString()),
        B.TallyItem("Checked",  counted.toString()),
        B.TallyItem("Variances", differ.toString(),
            if (differ > 0) C.err else C.text),
    ))
}

/**
 * Gives the footer's received total per product, with unchecked lines counted as 0.
 */
private fun S.receivedTotals(d: Doc): String {
    val counts = recv()
    return tot(d.lines.map { it.productId to (counts[it.productId]?.recv ?: 0L) })
}

// ─── Confirm receipt ─────────────────────────────────────────────────────────

fun S.receiveDeliveryScreen(): Screen {
    // The doc comes from the flow's txId. If it is missing, a placeholder screen is returned
    // instead of the receive form.
    val d = data.docById[ds("txId")]
        ?: return Screen("Delivery",
            body = Body.Blocks(listOf(B.Empty("truck", "Delivery not found",
                "It may have been received already."))))
    val isReturn = d.type == DocType.RETURN
    val calc = calc(d)

    // Checks run in order: unchecked lines first, then variance. Damage alone does not stop
    // confirmation, which applies with no reason, empty remarks and no photo.
    fun confirm() {
        when {
            // The dialog totals the expected quantities of the unchecked lines, not what has been
            // counted.
            calc.unchecked > 0 -> st.dialog(DialogModel(
                "alert", Tone.warn, "Some expected items haven’t been confirmed",
                "${tot(calc.uncheckedQty)} across ${calc.unchecked} " +
                    "${if (calc.unchecked == 1) "product is" else "products are"} " +
                    "still unchecked. Go back and check the delivery, or raise a discrepancy.",
                listOf(
                    DialogAction("Go Back & Check", "p") { st.dialog(null) },
                    DialogAction("Raise Discrepancy", "d") { st.push("rd") },
                )))
            calc.variance -> st.dialog(DialogModel(
                "alert", Tone.err, "Quantities don’t match",
                "Some products differ from what was sent. Raise a discrepancy so " +
                    "Admin can review it.",
                listOf(
                    DialogAction("Raise Discrepancy", "p") { st.push("rd") },
                    DialogAction("Go Back & Check", "s") { st.dialog(null) },
                )))
            else -> applyReceive(d, null, "", null)
        }
    }

    val blocks = buildList<B> {
        // The subtitle shows the vehicle, plus the driver when known; without a vehicle it shows
        // the doc's line totals.
        add(B.Move(L(d.from), L(d.to),
            d.vehicle?.let { "$it vehicle${if (d.driver != null) " · ${d.driver}" else ""}" }
                ?: totDoc(d.lines)))
        add(B.Kv(buildList {
            add(B.KvRow(if (isReturn) "Return number" else "Transfer number", d.id, true))
            add(B.KvRow("Waybill", d.waybill ?: "", true))
            add(B.KvRow("Escorts", d.escorts.joinToString(" · ")))
            add(B.KvRow("Return reason", d.reason ?: ""))
            add(B.KvRow("Dispatched", Dates.relative(d.createdAt)))
        }))
        // The banner names only the condition of the first non-GOOD line, even if several lines
        // have different conditions.
        if (isReturn && d.lines.any { it.condition != Condition.GOOD })
            add(B.Banner(Tone.warn, "alert",
                "Condition: ${d.lines.first { it.condition != Condition.GOOD }.condition.label.lowercase()}",
                "This stock goes to quarantine at ${L(d.to)}. " +
                    "It will not count as available stock."))
        add(B.Recv(recvRows(d)))
        add(tally(d))
    }
    // The footer summary counts unchecked products and shows the received total from
    // receivedTotals.
    return Screen(
        if (isReturn) "Receive Return" else "Check Delivery",
        sub = d.id,
        foot = Foot(
            primary = FootBtn("Confirm Receipt", ::confirm),
            secondary = FootBtn("Raise Discrepancy", { st.push("rd") }, danger = true),
            sumK = if (calc.unchecked > 0) "${calc.unchecked} unchecked" else "All products checked",
            sum = receivedTotals(d),
        ),
        body = Body.Blocks(blocks),
    )
}

// ─── Raise discrepancy ───────────────────────────────────────────────────────

fun S.raiseDiscrepancyScreen(): Screen {
    // This screen reads the same txId; a missing doc gives an empty screen with no footer.
    val d = data.docById[ds("txId")]
        ?: return Screen("Raise Discrepancy", body = Body.Blocks(emptyList()))
    val calc = calc(d)
    // The reason is stored by enum name; a missing or unknown name gives null.
    val reason = ReceiveReason.entries.firstOrNull { it.name == ds("reason") }
    // The same three conditions are checked in the same order by the footer error text below.
    val canSubmit = calc.unchecked == 0 && reason != null && ds("remarks").isNotBlank()

    fun raise() {
        when {
            // A discrepancy with no variance is refused, so damage-only or fully matching receipts
            // must go through Confirm Receipt.
            !calc.variance -> st.toast("All quantities match. Confirm the receipt instead.")
            else -> applyReceive(d, reason, ds("remarks").trim(),
                ds("photoOff").takeIf { it.isNotEmpty() })
        }
    }

    val blocks = buildList<B> {
        if (calc.unchecked > 0)
            add(B.Banner(Tone.warn, "alert",
                "${calc.unchecked} unchecked ${if (calc.unchecked == 1) "product" else "products"}",
                "Unchecked does not mean missing. Enter what you counted for each product, even if it is 0."))
        add(B.Recv(recvRows(d)))
        add(tally(d))
        add(B.Radio(
            "What happened?",
            ReceiveReason.entries.map { o ->
                B.RadioOpt(o.label, "", reason == o) { st.setD("reason" to o.name) }
            },
            showErr && reason == null))
        add(B.TextArea(
            "Remarks", "Required",
            ds("remarks"),
            "e.g. Counted twice during offloading. 20 cartons short.",
            { st.setD("remarks" to it) },
            showErr && ds("remarks").isBlank()))
        // The photo is stored under "photoOff", which raise reads; an empty value is sent as no
        // photo.
        add(photoBlock("Offloading photo (optional)", "photoOff",
            "Helps Admin review the issue", true))
    }
    return Screen(
        "Raise Discrepancy",
        sub = "${d.id} · ${L(d.from)} → ${L(d.to)}",
        foot = Foot(
            primary = FootBtn("Raise Discrepancy", ifOk(canSubmit, ::raise), !canSubmit),
            secondary = FootBtn("Back", { st.pop() }),
            err = if (canSubmit) "" else when {
                // The message follows canSubmit's order of checks and names the first one that
                // fails.
                calc.unchecked > 0 -> "Count every product first."
                reason == null     -> "Choose what happened."
                else               -> "Describe what happened."
            },
        ),
        body = Body.Blocks(blocks),
    )
}

// ─── Apply ───────────────────────────────────────────────────────────────────

private fun S.applyReceive(
    d: Doc, reason: ReceiveReason?, remarks: String, photo: String?,
) {
    // Shared by confirm and raise. It builds the receive input from the current counts, updates
    // the doc, queues the op, and then shows a result screen.
    val isReturn = d.type == DocType.RETURN
    val counts = recv()
    // One input per doc line; unchecked lines are reported as 0 received.
    val input = d.lines.map { l ->
        val c = counts[l.productId]
        ReceiveLine(
            l.productId, c?.recv ?: 0L,
            // Returns record no damaged units; their condition decides quarantine.
            if (isReturn || c == null) 0L else c.dmg,
        )
    }
    // The result supplies the movements, per-line sent, received, damaged, short and extra
    // figures, and the variance and damage flags used below.
    val result = StockRules.receive(d, input, !isReturn)
    // Any variance, any damage, or a return with a non-GOOD line puts the doc in QUARANTINED;
    // otherwise it becomes RECEIVED.
    val quarantined = result.hasVariance || result.hasDamage ||
        (isReturn && d.lines.any { it.condition != Condition.GOOD })
    // The same event id goes to the queued op and the Done screen.
    val eventId = UUID.randomUUID().toString()

    val updated = d.copy(
        status = if (quarantined) DocStatus.QUARANTINED else DocStatus.RECEIVED,
        clientId = d.clientId,
        movements = result.movements,
        receivedBy = me?.name, receivedAt = Instant.now().toString(),
        lines = d.lines.map { l ->
            val c = counts[l.productId]
            l.copy(
                received = c?.recv ?: 0L,
                damaged = if (isReturn) 0L else (c?.dmg ?: 0L),
            )
        },
    )
    // Effects carries the movements and the updated doc alongside the encoded DeliveryReceive
    // payload.
    st.enqueue(OpKind.DELIVERY_RECEIVE,
        apiJson.encodeToJsonElement(DeliveryReceive.serializer(),
            DeliveryReceive(d.id, input, reason, remarks, photo)),
        Effects(result.movements, listOf(updated)),
        "Receipt of ${d.id}", d.id, eventId)

    val receivedQty = tot(result.lines.map { it.productId to it.received })
    val availableQty = tot(result.lines.map {
        // Available is counted up to the sent quantity, minus damage capped at that count.
        // Example: sent 10, received 12, damaged 3 gives 10 − 3 = 7.
        it.productId to (min(it.received, it.sent) - min(it.damaged, min(it.received, it.sent)))
    }, "0")
    val damagedLines = result.lines.filter { it.damaged > 0 }
    val extraLines  = result.lines.filter { it.extra > 0 }
    val conditionFail = isReturn && d.lines.any { it.condition != Condition.GOOD }
    // In transit drops by at most the sent quantity per line: received 12 of 10 sent removes 10,
    // and received 8 removes 8.
    val sentQty = tot(result.lines.map { it.productId to min(it.received, it.sent) }, "0")

    val effects = buildList {
        add(B.Effect("In Transit", "−${sentQty}", C.info))
        when {
            // A return with a non-GOOD line shows the whole received quantity going to quarantine
            // instead of available stock.
            conditionFail -> add(B.Effect(
                "${L(d.to)} · Quarantine",
                "+$receivedQty ${d.lines.first { it.condition != Condition.GOOD }.condition.label.lowercase()}",
                C.warn))
            else -> add(B.Effect(
                "${L(d.to)} · Available", "+${availableQty}", C.ok))
        }
        // The damaged effect is left out when the return's condition already sends everything to
        // quarantine.
        if (damagedLines.isNotEmpty() && !conditionFail)
            add(B.Effect(
                "${L(d.to)} · Damaged",
                "+${tot(damagedLines.map { it.productId to it.damaged })}", C.warn))
        // Lines with extra units show a separate Held effect.
        if (extraLines.isNotEmpty()) {
            add(B.Effect(
                "${L(d.to)} · Held",
                "+${tot(extraLines.map { it.productId to it.extra })}", C.text2))
        }
    }

    when {
        // Only a variance leads to the discrepancy result, which opens the raised issue. Damage
        // alone gives the normal received screen.
        result.hasVariance -> st.done(Done(
            "flag", Tone.warn, "Discrepancy raised",
            "Sent to Admin for review. The $receivedQty " +
                "you counted were added to ${L(d.to)}." +
                if (result.lines.any { it.short > 0 })
                    " The missing units stay in transit until Admin decides." else "",
            d.id, eventId,
            listOf(
                B.KvRow("Movement",
                    "${L(d.from)} → ${L(d.to)}"),
                B.KvRow(if (isReturn) "Return" else "Transfer", d.id, true)),
            effects, "iss", idFromIssues = true))
        else -> st.done(Done(
            "check", Tone.ok,
            if (isReturn) "Return received" else "Delivery Received",
            "$receivedQty received." +
                if (damagedLines.isNotEmpty()) " Damaged units were sent to Admin’s damage queue." else "",
            d.id, eventId,
            listOf(B.KvRow("Movement",
                "${L(d.from)} → ${L(d.to)}")),
            effects))
    }
}
