package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.LineInput
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.LineD
import com.elvazo.stock.app.ui.Prog
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.HistoryEvent
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import java.time.Instant

/** Editable product lines: info, qty stepper, stock check, optional condition pill. */
fun S.lineItems(key: String, loc: String?, bucket: Condition = Condition.GOOD, cond: Condition? = null) =
    lines(key).mapIndexed { i, l ->
        val p = P(l.pid)
        // Without a location there is no stock cap, so `have` is null and neither the subtitle nor
        // the over-stock check uses stock figures.
        val have = loc?.let { data.qty(it, l.pid, bucket) }
        val over = have != null && l.qty > have
        // Rebuilds the list from the current lines at call time and replaces index i, so edits to
        // other lines are kept; negative values clamp to 0.
        fun set(v: Long) { st.setD(key to lines(key).toMutableList().also { it[i] = it[i].copy(qty = v.coerceAtLeast(0)) }) }
        B.LineItem(
            name = p.name,
            subtitle = have?.let { "${if (bucket == Condition.GOOD) "Available" else bucket.label}: ${n(it)}" } ?: p.category,
            qty = if (l.qty > 0) l.qty.toString() else "", unit = p.unit.plural,
            note = when {
                // `over` is only true when `have` is non-null, so the `!!` cannot throw here.
                over -> "Only ${n(have!!)} ${if (bucket == Condition.GOOD) "available" else bucket.label.lowercase()} at ${L(loc)}."
                // A missing quantity is flagged only after a failed submit has set `showErr`.
                showErr && l.qty <= 0 -> "Enter a quantity."
                else -> ""
            },
            err = over || (showErr && l.qty <= 0),
            tag = cond?.takeIf { it != Condition.GOOD }?.let { condPill(it) },
            onMinus = { set(l.qty - 1) }, onPlus = { set(l.qty + 1) },
            onQty = { set(it.toLongOrNull() ?: 0) },
            onDelete = { st.setD(key to lines(key).filterIndexed { idx, _ -> idx != i }) },
        )
    }

fun S.linesOk(key: String = "lines", loc: String? = null, bucket: Condition = Condition.GOOD): Boolean {
    val ls = lines(key)
    // An empty list fails. Every quantity must be positive and, when a location is given, no more
    // than the stock held there in `bucket`.
    return ls.isNotEmpty() && ls.all { it.qty > 0 && (loc == null || it.qty <= data.qty(loc, it.pid, bucket)) }
}

/**
 * Unlike `linesOk`, this ignores emptiness and zero quantities and reports only over-stock lines.
 */
fun S.linesOver(key: String = "lines", loc: String, bucket: Condition = Condition.GOOD) =
    lines(key).any { it.qty > data.qty(loc, it.pid, bucket) }

/** Open the product picker sheet. */
fun S.pickProduct(key: String, loc: String?, bucket: Condition = Condition.GOOD) =
    st.sheet(SheetSpec.Prod(key, loc, bucket))

/** Photo block: take, pick or clear the photo stored under [key]. */
fun S.photoBlock(label: String, key: String, sub: String, optional: Boolean = false) =
    B.Photo(
        label, ds(key).ifEmpty { null }, sub,
        showErr && !optional, optional,
        { st.capturePhoto(key) }, { st.pickPhoto(key) }, { st.setD(key to "") },
    )

/** Backend line inputs. */
fun S.lineInputs(key: String = "lines"): List<LineInput> = lines(key).map { LineInput(it.pid, it.qty) }

private fun S.plines(ls: List<LineD>, cond: Condition? = null) = ls.map {
    B.PLine(P(it.pid).name, "${n(it.qty)} ${us(it.pid)}", cond?.takeIf { c -> c != Condition.GOOD }?.let { c -> condPill(c) })
}

/** History event stamped now by the current user. */
fun S.event(text: String) = HistoryEvent(Instant.now().toString(), me?.name ?: "", text)

/** Provisional document created by the current user, waiting to sync. */
fun S.provisional(
    id: String, type: DocType, status: DocStatus, from: String, to: String, clientId: String,
    lines: List<DocLine>, movements: List<Movement>, build: (Doc) -> Doc = { it },
) = build(
    Doc(
        id = id, type = type, status = status, from = from, to = to, date = Instant.now().toString(),
        by = me?.name ?: "", byId = me?.id, clientId = clientId, lines = lines, movements = movements,
        events = listOf(event("Created by ${me?.name} · waiting to sync")),
    ),
)

/** Flow navigation: named step list, back/next and validation guard. */
fun S.steps(steps: List<String>, cur: Int) = Prog(steps, cur.coerceIn(0, steps.lastIndex))
/**
 * Later map entries win, so `extra` cannot override `step` or `showErr`. At the flow's first step,
 * back leaves the flow instead.
 */
fun S.back(step: Int, extra: Map<String, Any?> = emptyMap()): () -> Unit = {
    if (step > di("firstStep")) st.setD(*(extra + ("step" to step - 1) + ("showErr" to false)).toList().toTypedArray())
    else st.leave()
}
fun S.next(step: Int) = { st.setD("step" to step + 1, "showErr" to false).let {} }
/**
 * A failed guard does not advance; it turns on error display for the current step.
 */
fun S.ifOk(ok: Boolean, then: () -> Unit) = { if (ok) then() else st.setD("showErr" to true).let {} }

/** Starts the receive flow on top of home. */
fun S.startReceive() =
    st.startFlow(listOf(Route("home"), Route("receive")), mapOf("flow" to "rc"))

/** Receive Stock: needs a manufacturer, valid product lines and a delivery-note photo. */
fun S.receiveScreen(): Screen {
    val loc = myLoc()
    val mf = data.manufacturers.firstOrNull { it.id == ds("mf") }
    val ls = lines()
    val proof = ds("photo").isNotEmpty()
    val ok = mf != null && linesOk() && proof
    // Only the first unmet requirement is shown, in the same order `ok` checks them.
    val msg = when {
        mf == null -> "Select the manufacturer."
        !linesOk() -> "Add at least one product with a quantity."
        !proof -> "Take a photo of the delivery note."
        else -> ""
    }
    return Screen("Receive Stock", "From manufacturer",
        foot = Foot(FootBtn("Confirm Receipt", ifOk(ok) { complete(ls, loc, mf!!) }, !ok),
            status = "Adding to ${L(loc)}", total = totDraft(ls), msg = if (showErr || ls.isNotEmpty()) msg else ""),
        body = Body.Blocks(listOf(
            B.Select("Source", mf?.name ?: "", "Select manufacturer", showErr && mf == null, { pickProduct("mf", null) }),
            B.Fixed("Destination", L(loc)),
            B.Fixed("Date & time", Dates.full(Instant.now().toString())),
            B.Input("Reference", ds("reference"), "Manufacturer's waybill or invoice number", { st.setD("reference" to it).let {} }, optional = "Optional"),
            B.Lines("Products", lineItems("lines", null, cond = Condition.GOOD), { pickProduct("lines", null) }),
            photoBlock("Delivery note", "photo", "Photograph the signed delivery note"),
            B.TextArea("Remarks", "Optional", ds("remarks"), "Anything unusual about this delivery", { st.setD("remarks" to it).let {} }),
        )),
    )
}

private fun S.complete(ls: List<LineD>, loc: String, mf: Manufacturer) {
    val cid = uid("rc")
    val rc = ds("reference")
    st.slot("rc") { slots ->
        val count = (slots["rc"] ?: 0) + 1
        // A typed reference wins. Otherwise the slot count numbers it, e.g. no prior count gives
        // "RC-42001" and a count of 2 gives "RC-42003".
        val ref = if (rc.isNotBlank()) rc else "RC-${(42000 + count)}"
        val doc = provisional(ref, DocType.RECEIPT, DocStatus.COMPLETED, mf.name, L(loc), cid,
            ls.map { DocLine(it.pid, "[GOOD] ${P(it.pid).name}", it.qty, 0, it.qty) },
            ls.map { Movement(it.pid, loc, MoveKind.IN, "+${it.qty}", false) })
        st.complete(
            DraftKey.RECEIPT, doc, removeSlot = "rc", clearDraft = true,
            to = Route("home"),
        )
    }
}
