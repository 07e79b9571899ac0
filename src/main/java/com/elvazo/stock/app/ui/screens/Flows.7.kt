package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.CountLineInput
import com.elvazo.stock.api.CountSubmit
import com.elvazo.stock.api.RequestCreate
import com.elvazo.stock.api.RequestEdit
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.CountD
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.RequestLine
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.rules.StockRules
import java.time.Instant
import java.util.UUID

// ═══════════════════════════════════════════════════════════════════
//  Request form handlers
// ═══════════════════════════════════════════════════════════════════

private fun S.requestFormWarehouse(): () -> Unit = {
    val to = ds("to")
    st.sheet(SheetSpec.Opts("Warehouse", "",
        data.warehouses().map { SheetSpec.Opt(it, L(it)) }, to) { id ->
        st.setD("to" to id); st.sheet(null)
    })
}

private fun S.requestFormAddLines(): () -> Unit = {
    pickProduct("lines", null)
}

private fun S.requestFormSetNote(): (String) -> Unit = { v -> st.setD("note" to v) }

/**
 * Submits the request form. With an edit id, an open request is updated:
 * if its creation op is still queued, that op is rewritten in place,
 * otherwise an edit op is enqueued. Without an edit id a new request is
 * created and queued.
 */
private fun S.requestFormSubmit(editId: String, from: String): () -> Unit = {
    val lines = lineInputs()
    if (editId.isNotEmpty()) {
        val req = data.requests.firstOrNull { it.id == editId }
        // A missing request and any status other than OPEN both end up in the same "already
        // fulfilled" toast.
        if (req != null && req.status == RequestStatus.OPEN) {
            val updated = req.copy(to = ds("to"),
                lines = lines.map { RequestLine(it.productId, it.qty) },
                note = ds("note").trim(), updatedAt = Instant.now().toString())
            // While the create op is still queued the server has never seen this request. The edit
            // therefore rewrites that op's payload as a full RequestCreate instead of queuing a
            // separate edit. The effects are replaced with the updated request so the local view
            // matches the new payload.
            val draft = pendingOpFor(editId)
            if (draft != null) {
                val arg = RequestCreate(from, ds("to"), lines,
                    ds("note").trim())
                st.updatePending(draft.copy(
                    payload = apiJson.encodeToJsonElement(RequestCreate.serializer(), arg),
                    effects = draft.effects.copy(requests = listOf(updated))))
            } else {
                val arg = RequestEdit(editId, ds("to"), lines,
                    ds("note").trim())
                st.enqueue("request.edit",
                    apiJson.encodeToJsonElement(RequestEdit.serializer(), arg),
                    Effects(requests = listOf(updated)), "Edit $editId")
            }
            st.pop()
            st.toast("$editId updated")
        } else {
            st.toast("This request has already been fulfilled")
        }
    } else {
        // One idempotency key is generated per submit. It goes both to the queued op and to the
        // Done screen, which therefore refer to the same operation.
        val idemKey = UUID.randomUUID().toString()
        val tempId = st.tempId("RQ")
        val provisional = StockRequest(id = tempId, from = from, to = ds("to"),
            status = RequestStatus.OPEN, note = ds("note").trim(),
            createdAt = Instant.now().toString(), requestedBy = me?.name ?: "",
            lines = lines.map { RequestLine(it.productId, it.qty) })
        st.enqueue("request.create",
            apiJson.encodeToJsonElement(RequestCreate.serializer(),
                RequestCreate(from, ds("to"), lines, ds("note").trim())),
            Effects(requests = listOf(provisional)),
            "Request to ${L(ds("to"))}", tempId, idemKey)
        st.done(Done("req", Tone.brand, "Request sent",
            "${L(ds("to"))} will see it on their Home screen.", tempId, idemKey,
            listOf(B.KvRow("Movement",
                "${L(from)} → ${L(ds("to"))}"),
                B.KvRow("Quantity", totDraft(this.lines()))), null, "rqd"))
    }
}

// ═══════════════════════════════════════════════════════════════════
//  Stock Count flow: count → review
// ═══════════════════════════════════════════════════════════════════

fun S.startCount() {
    // The back stack starts at home with the count screen on top. The draft begins at step 0 with
    // no counts and records the start time used later by the submit.
    st.startFlow(listOf(Route("home"), Route("sc")), mapOf(
        "flow" to "sc", "step" to 0, "counts" to emptyMap<String, CountD>(),
        "startedAt" to Instant.now().toString()))
}

fun S.countScreen(): Screen {
    val loc = myLoc(); val step = di("step"); val items = data.activeProducts()
    val counts = countDraft(); val n = counts.size
    val prog = steps(listOf("Count", "Review"), step)

    // Only step 0 is the counting view. Any other step value renders the review.
    if (step == 0) {
        return Screen(
            title = "Stock Count", sub = "${L(loc)} · ${Dates.dayLabel(today())}",
            hero = false, scroll = false, back = back(0), progress = prog,
            foot = Foot(primary = FootBtn("Review Count", {
                if (n > 0) st.setD("step" to 1) else st.toast("Count at least one product")
            }, n == 0),
                kicker = "Counted", big = "$n of ${items.size} products",
                note = if (n == 0) "Count at least one product." else ""),
            body = Body.Blocks(listOf(
                B.Banner(Tone.info, "info", "Count what is physically there",
                    "System quantities stay hidden until you submit, so your count is independent."),
                B.Count(items.map { p ->
                    val c = counts[p.id]
                    // Damaged / expired figures shown next to the category
                    val flags = if (c != null) listOfNotNull(
                        c.damaged.takeIf { it > 0 }?.let { "$it damaged" },
                        c.expired.takeIf { it > 0 }?.let { "$it expired" }) else emptyList()
                    B.CountRow(p.name,
                        (listOf("${p.category} · ${p.unit.label}") + flags).joinToString(" · "),
                        c?.let { this.n(it.counted) } ?: "Count", c != null) { openCountSheet(counts, p.id) }
                }))))
    }

    val list = items.filter { counts.containsKey(it.id) }
    // This is the number of active products with no count entry. With 10 active products and 7
    // counted, 3 are reported as skipped.
    val missed = items.size - list.size
    return Screen(
        title = "Stock Count", sub = "${L(loc)} · ${Dates.dayLabel(today())}",
        hero = false, scroll = false, back = back(1), progress = prog,
        foot = Foot(primary = FootBtn("Submit Count", { submitCount(loc) }),
            ghost = FootBtn("Back to Counting", { st.setD("step" to 0) })),
        body = Body.Blocks(listOfNotNull(
            B.Banner(Tone.info, "info", "Ready to submit",
                "Your figures are compared with the system after you submit. Differences go to Admin as discrepancies; stock doesn't change until Admin resolves them." +
                    (if (list.any { p -> counts.getValue(p.id).let { c -> c.damaged > 0 || c.expired > 0 } })
                        " Units you marked damaged or expired move out of available stock now." else "")),
            B.Cmp(listOf("Counted", "Damaged", "Expired"),
                list.map { p ->
                    val c = counts.getValue(p.id)
                    // The warning colour depends only on expired units. A row with damaged units
                    // alone keeps the normal colour.
                    B.CmpRow(p.name, this.n(c.counted),
                        if (c.damaged > 0) this.n(c.damaged) else "—",
                        if (c.expired > 0) this.n(c.expired) else "—",
                        if (c.expired > 0) C.Warn else C.Text2)
                }),
            if (missed > 0) B.Note("$missed ${if (missed == 1) "product wasn't" else "products weren't"} counted and will be skipped.") else null)))
}

private fun S.openCountSheet(counts: Map<String, CountD>, productId: String) {
    val p = P(productId); val c = counts[productId]
    // The sheet opens with damaged plus expired as a single flagged figure. It preselects EXPIRED
    // whenever any expired units exist, otherwise DAMAGED. For example, 2 damaged and 3 expired
    // open as 5 expired.
    st.sheet(SheetSpec.Count(p.name, "Count all conditions together", p.unit.plural,
        c?.counted, null, "both",
        (c?.damaged ?: 0L) + (c?.expired ?: 0L),
        if ((c?.expired ?: 0L) > 0) Condition.EXPIRED else Condition.DAMAGED) { total, flagged, cond ->
        val next = countDraft().toMutableMap()
        // Only the chosen condition keeps the flagged quantity and the other is zeroed. Reopening
        // a product that had both damaged and expired units merges them into one condition when
        // saved.
        next[productId] = CountD(total,
            if (cond == Condition.DAMAGED) flagged else 0L,
            if (cond == Condition.EXPIRED) flagged else 0L)
        st.setD("counts" to next); st.sheet(null)
    })
}

private fun S.submitCount(loc: String) {
    val counts = countDraft()
    // Counts are keyed by product id, so each product yields exactly one line. Uncounted products
    // send nothing.
    val lines = counts.entries.map { (id, c) ->
        CountLineInput(id, c.counted, c.damaged, c.expired, c.note)
    }
    // Local preview of the count's movements; a failure leaves none.
    val result = runCatching { StockRules.count(loc, lines, { 0 }, data.stock) }.getOrNull()
    val idemKey = UUID.randomUUID().toString()
    val tempId = st.tempId("CNT")
    st.enqueue("count.submit",
        apiJson.encodeToJsonElement(CountSubmit.serializer(),
            CountSubmit(loc, ds("startedAt").ifEmpty { Instant.now().toString() }, lines)),
        Effects(addMovements = result?.movements.orEmpty()),
        "Stock count at ${L(loc)}", tempId, idemKey)
    st.done(Done("clip", Tone.warn, "Count submitted", "", tempId, idemKey,
        listOf(B.KvRow("Location", L(loc)),
            B.KvRow("Products counted", counts.size.toString())),
        messageFor = { issues: Int ->
            if (issues == 0) "Everything matches the system balance."
            else buildString {
                append("$issues ${if (issues == 1) "issue was" else "issues were"} sent to Admin for review. Count differences don't change stock until Admin resolves them.")
                // This sentence is added from the submitted lines, not from the issue count. It
                // therefore appears whenever any line flags damaged or expired units.
                if (lines.any { it.damaged > 0 || it.expired > 0 })
                    append(" Units marked damaged or expired were moved out of available stock.")
            }
        }, then = "cntd"))
}
