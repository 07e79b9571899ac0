/*
 * These extension functions on S build the stock screens of the app: receiving from a
 * manufacturer, sending out as a transfer or a customer pickup, customer returns, returns to a
 * warehouse, stock requests and stock counts. Each flow keeps its draft as keyed values written
 * through setD, such as "step", "lines", "showErr" and photo keys, and each screen rebuilds its
 * blocks from those values on every render. The back, next and ifOk helpers move "step" and reset
 * or raise "showErr", so field errors show only after a blocked attempt to continue. On confirm, a
 * flow turns the draft lines into line inputs and asks StockRules for the movements. It wraps them
 * in a provisional Doc, enqueues the serialized request with those Effects under a temp id and a
 * fresh random client id, and then shows a Done summary.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.CountLineInput
import com.elvazo.stock.api.CountSubmit
import com.elvazo.stock.api.CustomerPickup
import com.elvazo.stock.api.CustomerReturnCreate
import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.ReceiptCreate
import com.elvazo.stock.api.RequestCreate
import com.elvazo.stock.api.RequestEdit
import com.elvazo.stock.api.ReturnCreate
import com.elvazo.stock.api.TransferDispatch
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.CountDraft
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.LineDraft
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Progress
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.CustomerReturnReason
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.HistoryEvent
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.RequestLine
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.ReturnReason
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.rules.StockRules
import java.time.Instant
import java.util.UUID

/** Editable product lines: info, qty stepper, stock check, optional condition pill. */
fun S.lineItems(key: String, loc: String?, bucket: Condition = Condition.GOOD, cond: Condition? = null) =
    lines(key).mapIndexed { i, l ->
        val p = P(l.pid)
        // With no location there is no stock check and have stays null; otherwise it is the
        // product's quantity in the given condition bucket at that location.
        val have = loc?.let { data.qty(it, l.pid, bucket) }
        // over can only be true when a stock figure exists; for example, 12 entered against 10 on
        // hand sets it.
        val over = have != null && l.qty > have
        // Rebuilds the whole list under key with only line i replaced, and clamps at zero, so
        // pressing minus at 0 keeps the line at 0 rather than going negative.
        fun set(v: Long) { st.setD(key to lines(key).toMutableList().also { it[i] = it[i].copy(qty = v.coerceAtLeast(0)) }) }
        // A zero quantity is rendered as an empty string, so the field shows blank instead of "0".
        B.LineItem(
            name = p.name,
            avail = have?.let { "${if (bucket == Condition.GOOD) "Available" else bucket.label}: ${n(it)}" } ?: p.category,
            qty = if (l.qty > 0) l.qty.toString() else "", unit = p.unit.plural,
            err = when {
                // over is only true when have is non-null, so the !! here cannot throw; this error
                // shows at once, without waiting for showErr.
                over -> "Only ${n(have!!)} ${if (bucket == Condition.GOOD) "available" else bucket.label.lowercase()} at ${L(loc)}."
                // The missing-quantity error appears only after a blocked continue has set
                // showErr, so a freshly added line is not flagged straight away.
                showErr && l.qty <= 0 -> "Enter a quantity."
                else -> ""
            },
            errBorder = over || (showErr && l.qty <= 0),
            cond = cond?.takeIf { it != Condition.GOOD }?.let { condPill(it) },
            onMinus = { set(l.qty - 1) }, onPlus = { set(l.qty + 1) },
            onInput = { set(it.toLongOrNull() ?: 0) },
            onRemove = { st.setD(key to lines(key).filterIndexed { idx, _ -> idx != i }) },
        )
    }

/**
 * Needs at least one line, so an empty list gives false; every line needs a positive quantity and,
 * when loc is given, may not exceed the stock at loc in the bucket.
 */
fun S.linesOk(key: String = "lines", loc: String? = null, bucket: Condition = Condition.GOOD): Boolean {
    val ls = lines(key)
    // With loc null, as in receiving or customer returns, only the positive-quantity rule applies,
    // since that stock is coming in.
    return ls.isNotEmpty() && ls.all { it.qty > 0 && (loc == null || it.qty <= data.qty(loc, it.pid, bucket)) }
}

/**
 * Unlike linesOk, this ignores zero quantities and gives false for an empty list; screens use it
 * to show the over-stock message before showErr is set.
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

/**
 * Read-only product rows for review screens; the condition pill is left out when the condition is
 * GOOD, just as in lineItems.
 */
internal fun S.plines(ls: List<LineDraft>, cond: Condition? = null) = ls.map {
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
        id = id, type = type, status = status, from = from, to = to, createdAt = Instant.now().toString(),
        createdBy = me?.name ?: "", createdById = me?.id, clientId = clientId, lines = lines, movements = movements,
        history = listOf(event("Created by ${me?.name} · waiting to sync")),
    ),
)

/** Flow navigation: named step list, back/next and validation guard. */
fun S.steps(steps: List<String>, cur: Int) = Progress(steps, cur.coerceIn(0, steps.lastIndex))
/**
 * Above the flow's "firstStep" this steps down one, clears showErr and merges any extra values; at
 * or below it the whole flow is left. For example, a transfer seeded with firstStep 1 exits from
 * step 1.
 */
fun S.back(step: Int, extra: Map<String, Any?> = emptyMap()): () -> Unit = {
    if (step > di("firstStep")) st.setD(*(extra + ("step" to step - 1) + ("showErr" to false)).toList().toTypedArray())
    else st.leave()
}
/**
 * The trailing let {} discards setD's result so the lambda has type () -> Unit and fits FootBtn.
 */
fun S.next(step: Int) = { st.setD("step" to step + 1, "showErr" to false).let {} }
/**
 * When the guard fails, setting showErr is what makes each screen switch on its field errors and
 * footer message.
 */
fun S.ifOk(ok: Boolean, then: () -> Unit) = { if (ok) then() else st.setD("showErr" to true).let {} }

/** Starts the receive flow on top of home. */
fun S.startReceive() =
    st.startFlow(listOf(Route("home"), Route("receive")), mapOf("flow" to "rc"))

/** Receive Stock: needs a manufacturer, valid product lines and a delivery-note photo. */
fun S.receiveScreen(): Screen {
    // Receiving always goes into the user's own location; there is no destination choice.
    val loc = myLoc()
    // The manufacturer is looked up by the stored id, so an id that is no longer in data reads as
    // not selected.
    val mf = data.manufacturers.firstOrNull { it.id == ds("mf") }
    val ls = lines()
    val proof = ds("photo").isNotEmpty()
    // Stock levels are not checked here because a receipt adds stock; linesOk is called without a
    // location.
    val ok = mf != null && linesOk() && proof
    // Picks the first thing still missing, in the order manufacturer, lines, photo, so only one
    // hint shows at a time.
    val msg = when {
        mf == null -> "Select the manufacturer."
        !linesOk() -> "Add at least one product with a quantity."
        !proof -> "Take a photo of the delivery note."
        else -> ""
    }
    // The footer message appears either after a blocked confirm or as soon as any line exists, so
    // hints show while the user is still filling in lines.
    return Screen("Receive Stock", "From manufacturer",
        foot = Foot(FootBtn("Confirm Receipt", ifOk(ok) { receiveConfirm(ls, loc, mf) }, !ok),
            sumK = "Adding to ${L(loc)}", sum = totDraft(ls), err = if (showErr || ls.isNotEmpty()) msg else ""),
        body = Body.Blocks(listOf(
            B.Select("Source", mf?.name ?: "", "Select manufacturer", showErr && mf == null, { openManufacturerSheet() }),
            B.Fixed("Destination", L(loc)),
            B.Fixed("Date & time", Dates.full(Instant.now().toString())),
            B.Input("Reference", ds("reference"), "Manufacturer's waybill or invoice number", { setReference(it) }, opt = "Optional"),
            B.Lines("Products", lineItems("lines", null, cond = Condition.GOOD), { pickProduct("lines", null) }),
            photoBlock("Delivery note", "photo", "Photograph the signed delivery note"),
            B.TextArea("Remarks", "Optional", ds("remarks"), "Anything unusual about this delivery", { st.setD("remarks" to it).let {} }),
        )),
    )
}

/**
 * Only shows the confirmation dialog; the receipt is built and queued when the user taps Confirm
 * Receipt inside it.
 */
internal fun S.receiveConfirm(
    list: List<LineDraft>,
    loc: String,
    mf: Manufacturer?,
) {
    st.dialog(
        DialogModel(
            "receive",
            Tone.brand,
            "Confirm receipt",
            "${totDraft(list)} will be added to ${L(loc)} as good stock.",
            listOf(
                DialogAction("Confirm Receipt", "p") {
                    // A new random id is made on each confirm and is passed both to the
                    // provisional doc and to enqueue, tying the two together.
                    val clientId = UUID.randomUUID().toString()
                    // The "IN" prefix is passed to tempId; the returned id names the doc until it
                    // syncs.
                    val docId = st.tempId("IN")
                    // The lines are re-read from the draft here; the list parameter only feeds the
                    // totals text in the dialog and the Done screen.
                    val lines = lineInputs()
                    // The same movements go into the provisional doc and into the Effects given to
                    // enqueue, so both show the same stock change.
                    val mvs = StockRules.receipt(loc, lines)
                    // The literal "MF" is the doc's source, since receipts come from a
                    // manufacturer rather than a location.
                    val doc = provisional(
                        docId, DocType.RECEIPT, DocStatus.RECEIVED, "MF", loc, clientId,
                        lines.map { DocLine(it.productId, it.qty) },
                        mvs,
                    ) { d ->
                        d.copy(
                            manufacturerId = mf!!.id,
                            manufacturer = mf.name,
                            reference = ds("reference").trim().ifEmpty { null },
                            evidence = listOf(Evidence("delivery_note", ds("photo"))),
                        )
                    }
                    // mf!! relies on the confirm button being wrapped in ifOk(ok), and ok requires
                    // a manufacturer. The request gets the trimmed reference even when it is
                    // empty, while the doc stores null for an empty reference.
                    st.enqueue(
                        OpKind.RECEIPT_CREATE,
                        apiJson.encodeToJsonElement(
                            ReceiptCreate.serializer(),
                            ReceiptCreate(
                                locationId = loc, manufacturerId = mf!!.id, reference = ds("reference").trim(),
                                lines = lines, deliveryNotePhoto = ds("photo"), remarks = ds("remarks").trim(),
                            ),
                        ),
                        Effects(mvs, listOf(doc)), "Receipt from ${mf.name}",
                        docId, clientId,
                    )
                    // The Done summary shows a single positive effect on the destination, because
                    // a receipt has no source location whose stock drops.
                    st.done(
                        Done(
                            "check", Tone.ok, "Stock received", "${totDraft(list)} added to ${L(loc)}.",
                            docId, clientId,
                            listOf(B.KvRow("Movement", "${mf.name} → ${L(loc)}")),
                            listOf(B.Effect(L(loc), "+${totDraft(list)}", C.ok)),
                        ),
                    )
                },
                DialogAction("Go Back", "s") { st.dialog(null) },
            ),
        ),
    )
}

/**
 * Only active manufacturers are offered; the current "mf" value is passed as the selected option,
 * and a pick stores the id and closes the sheet.
 */
internal fun S.openManufacturerSheet() {
    st.sheet(
        SheetSpec.Opts(
            "Manufacturer", "",
            data.manufacturers.filter { it.active }.map { SheetSpec.Opt(it.id, it.name) },
            ds("mf"),
        ) {
            st.setD("mf" to it); st.sheet(null)
        },
    )
}

internal fun S.setReference(v: String) {
    st.setD("reference" to v)
}

/**
 * Opens the picker for the "lines" key with no location, so the picked products are not limited by
 * stock on hand.
 */
internal fun S.pickLines() {
    pickProduct("lines", null)
}

internal fun S.setRemarks(v: String) {
    st.setD("remarks" to v)
}

/** Send-out menu: where stock leaving this location can go. */
fun S.sendOutScreen(): Screen {
    // The destinations offered depend on whether this location is a shop, and on which other
    // locations exist.
    val loc = myLoc()
    val items: MutableList<MenuItem> = mutableListOf()
    // A shop's only send-out destination is the warehouse return flow; transfers are offered only
    // from non-shop locations.
    if (isShop) {
        items.add(
            MenuItem(
                "wh", "Warehouse", "Return expired, damaged or excess stock",
                C.brand50, C.brandInk,
            ) { sendOutReturn() },
        )
    } else {
        // The Sales Point entry is added only when at least one shop exists, and its text lists
        // every shop name.
        val shops = data.shops().takeIf { it.isNotEmpty() }
        if (shops != null) {
            items.add(
                MenuItem(
                    "store", "Sales Point",
                    "Send stock to ${shops.joinToString(" or ") { L(it) }}, or record a customer pickup",
                    C.brand50, C.brandInk,
                ) { startTransfer("shop") },
            )
        }
        // The current location is removed from the warehouse list, so a warehouse is never offered
        // as a transfer to itself.
        val wh = data.warehouses().filter { it != loc }.takeIf { it.isNotEmpty() }
        if (wh != null) {
            items.add(
                MenuItem(
                    "wh", "Warehouse", "Transfer to ${wh.joinToString(" or ") { L(it) }}",
                    C.brand50, C.brandInk,
                ) { startTransfer("wh") },
            )
        }
    }
    return Screen(
        "Send Out", "From ${L(loc)}",
        body = Body.Blocks(listOf(B.Head("Where is the stock going?"), B.Menu(items))),
    )
}

internal fun S.sendOutReturn() {
    startReturn()
}

/**
 * Uses the given destination, or, for shop mode, the only shop when exactly one exists;
 * singleOrNull yields null for zero or several shops.
 */
fun S.startTransfer(mode: String, to: String? = null) {
    val dest = to ?: if (mode == "shop") data.shops().singleOrNull() else null
    // Start at step 1 when sending to a known shop that has no open request to this location.
    val first = if (mode == "shop" && dest != null && openRequest(dest, myLoc()) == null) 1 else 0
    // The draft is seeded with step and firstStep equal, so back from the first shown step leaves
    // the flow; "to" becomes an empty string when no destination is known yet.
    st.startFlow(
        listOf(Route("home"), Route("tf")),
        mapOf<String, Any?>(
            "flow" to "tf", "mode" to mode, "step" to first, "firstStep" to first,
            "to" to (dest ?: ""), "escorts" to emptyList<Any>(),
        ),
    )
}

/**
 * The arguments are crossed: a request's fromId is the location that asked and toId the one asked.
 * So openRequest(dest, myLoc()) finds an open, undeleted request that dest made to this location,
 * taking the first match.
 */
internal fun S.openRequest(to: String, from: String): StockRequest? =
    data.requests.firstOrNull { it.status == RequestStatus.OPEN && it.fromId == to && it.toId == from && !it.deleted }

/**
 * Copies the request's lines into the draft and records its id, so dispatch can later mark that
 * request fulfilled; pickup is switched off and the flow jumps to the products step.
 */
internal fun S.fillFromRequest(r: StockRequest) { st.setD("lines" to r.lines.map { LineDraft(pid = it.productId, qty = it.qty) },
"fromReq" to true,
"reqId" to r.id,
"pickup" to false,
"step" to 1,
"showErr" to false) }

/**
 * Clears any lines and request link before the products step, so the transfer starts empty.
 */
internal fun S.skipRequest() { st.setD("lines" to emptyList<LineDraft>(),
"fromReq" to false,
"reqId" to "",
"step" to 1,
"showErr" to false) }

/**
 * Moves to the products step but keeps the lines already in the draft.
 */
internal fun S.toProductsStep() { st.setD("step" to 1,
"fromReq" to false,
"showErr" to false) }

internal fun S.chooseOurDelivery() { st.setD("pickup" to false) }

/**
 * Choosing pickup drops the request link; the pickup path does not read reqId.
 */
internal fun S.chooseCustomerPickup() { st.setD("pickup" to true, "fromReq" to false, "reqId" to "") }

/**
 * The picker is bound to the transfer's source id, so picked products are checked against stock
 * there.
 */
internal fun S.pickTransferProducts(id: String) { pickProduct("lines", id) }

/**
 * The field is marked in error only once showErr is set and the value is blank after trimming
 * whitespace.
 */
internal fun S.transferInput(label: String, key: String, hint: String, kind: KeyboardType) = B.Input(
    label = label, value = ds(key), placeholder = hint,
    onChange = { st.setD(key to it) },
    keyboard = kind, error = showErr && ds(key).isBlank(),
)

/**
 * Before moving on, the receipt number is checked against earlier pickups; if one is found the
 * warning dialog replaces the step change. The trailing () runs the lambda that next returns.
 */
internal fun S.reviewPickup(step: Int) { val usedReceipt = usedReceipt(ds("receipt"))
        if (usedReceipt != null) usedReceiptDialog(usedReceipt) else next(step)() }

/**
 * Only active vehicles are offered; the current "vehicleId" is shown as selected, and a pick
 * stores the id and closes the sheet.
 */
internal fun S.pickVehicle() {
        st.sheet(SheetSpec.Opts("Vehicle", "", data.vehicles.filter { it.active }.map { SheetSpec.Opt(it.id, it.name, it.plate) }, ds("vehicleId")) { id ->
            st.setD("vehicleId" to id); st.sheet(null)
        })
    }

internal fun S.pickDriver() {
        st.sheet(SheetSpec.Opts("Driver", "", data.drivers().map { SheetSpec.Opt(it.id, it.name, it.phone) }, ds("driverId")) { id ->
            st.setD("driverId" to id); st.sheet(null)
        })
    }

/**
 * Escorts already picked are filtered out, so the same person cannot be added twice; a pick
 * appends the id to the "escorts" list.
 */
internal fun S.addEscort(picked: List<String>) {
        st.sheet(SheetSpec.Opts("Add escort", "", data.escorts().filter { !picked.contains(it.id) }.map { SheetSpec.Opt(it.id, it.name, it.phone) }, null) { id ->
            st.setD("escorts" to strs("escorts") + id); st.sheet(null)
        })
    }

internal fun S.confirmPickup() { pickup() }

internal fun S.backToProducts() { st.setD("step" to 1) }

/**
 * Flips the stored "confirm" flag.
 */
internal fun S.toggleLoadedConfirm() { st.setD("confirm" to !db("confirm")) }

internal fun S.confirmDispatch() { dispatch() }

/**
 * Builds and queues a transfer from this location to "to", optionally fulfilling the linked
 * request.
 */
private fun S.dispatch() {
    val from = myLoc(); val to = ds("to"); val mode = ds("mode")
    val inp = lineInputs()
    // Both !! lookups require that the stored vehicle and driver ids still match entries in data;
    // otherwise they throw.
    val vehicle = data.vehicles.firstOrNull { it.id == ds("vehicleId") }!!
    val driver = data.people.firstOrNull { it.id == ds("driverId") }!!
    val picked = strs("escorts")
    // The request is linked only when the lines came from it; a transfer started empty never
    // fulfils a request.
    val req = if (db("fromReq")) data.requests.firstOrNull { it.id == ds("reqId") } else null
    // txId serves as this transfer's client id for both the provisional doc and the queued op.
    val txId = java.util.UUID.randomUUID().toString(); val docId = st.tempId("TR")
    // Dispatch movements depend only on the source, since the stock sits in transit until the
    // destination checks it in.
    val movements = StockRules.dispatch(from, inp)
    // Shop mode produces a TRANSFER doc; any other mode produces a WTRANSFER doc.
    val type = if (mode == "shop") DocType.TRANSFER else DocType.WTRANSFER
    val docLines = inp.map { DocLine(productId = it.productId, qty = it.qty) }
    // Escort names are resolved from live data.
    val built = provisional(docId, type, DocStatus.TRANSIT, from, to, txId, docLines, movements) { b ->
        b.copy(
            vehicleId = vehicle.id, vehicle = vehicle.name,
            driverId = driver.id, driver = driver.name,
            escorts = picked.mapNotNull { id -> data.people.firstOrNull { pp -> pp.id == id }?.name },
            requestId = req?.id, remarks = ds("remarks").trim(),
            evidence = listOfNotNull(Evidence("vehicle_photo", ds("photoVeh")),
                ds("photoWb").ifEmpty { null }?.let { Evidence("waybill_photo", it) }),
            history = listOf(event("Created by ${me?.name}"),
                event("Loaded & dispatched · ${vehicle.name} vehicle · ${driver.name}")))
    }
    // The third Effects entry is the linked request marked FULFILLED and pointing at the new doc's
    // temp id; without a request, listOfNotNull leaves that list empty.
    st.enqueue(OpKind.TRANSFER_DISPATCH, apiJson.encodeToJsonElement(TransferDispatch.serializer(),
        TransferDispatch(from, to, req?.id, inp, vehicle.id, driver.id, picked,
            ds("photoVeh"), ds("photoWb").ifEmpty { null }, ds("remarks").trim())),
        Effects(movements, listOf(built),
            listOfNotNull(req?.copy(status = RequestStatus.FULFILLED, transferId = docId,
                fulfilledAt = java.time.Instant.now().toString()))),
        "Transfer to ${L(to)}", docId, txId)
    // Totals come from the draft lines and are shown as a minus at the source and a plus in
    // transit.
    val total = totDraft(lines())
    // For a request of A 5 and B 3 (total 8), sending A 5 and B 3 reads "Full quantity". Sending
    // only A 5 reads "Sent 5 of 8". Adding an extra product breaks the equal-total test, so that
    // case is not counted as full either.
    val reqPart = req?.let {
        // Full when the totals match and every requested product is sent in its requested quantity.
        val full = it.lines.sumOf { l -> l.qty } == inp.sumOf { i -> i.qty } &&
            it.lines.all { l -> inp.firstOrNull { i -> i.productId == l.productId }?.qty == l.qty }
        B.KvRow("Request ${it.id}", if (full) "Full quantity" else "Sent ${n(inp.sumOf { i -> i.qty })} of ${n(it.lines.sumOf { l -> l.qty })}")
    }
    // reqPart is null when no request was linked, and listOfNotNull then drops that row.
    st.done(Done(
        "truck", Tone.info, "In Transit", "${L(to)} can now check this delivery when it arrives.",
        docId, txId,
        listOfNotNull(B.KvRow("Movement", "${L(from)} → ${L(to)}"), B.KvRow("Vehicle", vehicle.name),
            B.KvRow("Driver", driver.name), reqPart),
        listOf(B.Effect(L(from), "−$total", C.err), B.Effect("In Transit", "+$total", C.info))))
}

/**
 * A customer pickup moves stock straight from this location to the shop "to"; no vehicle or
 * transit stage is involved.
 */
private fun S.pickup() {
    val from = myLoc(); val to = ds("to"); val lines = lineInputs()
    // The receipt number is stored on the doc as invoice, and usedReceipt matches later pickups
    // against that field.
    val name = ds("name").trim(); val phone = ds("phone").trim(); val rcpt = ds("receipt").trim()
    val clientId = UUID.randomUUID().toString(); val tmp = st.tempId("TR")
    val docMoves = StockRules.pickup(from, to, lines)
    // The doc is created already RECEIVED, with receivedAt set now, because the customer takes the
    // goods directly. Its single history entry replaces the default "waiting to sync" one.
    val doc = provisional(tmp, DocType.TRANSFER, DocStatus.RECEIVED, from, to, clientId,
        lines.map { DocLine(it.productId, it.qty) }, docMoves,
        { it.copy(
            customer = name, customerPhone = phone, invoice = rcpt, pickup = true,
            receivedAt = Instant.now().toString(),
            remarks = ds("remarks").trim(),
            evidence = listOf(Evidence("receipt_photo", ds("photoRcpt")), Evidence("goods_photo", ds("photoGoods"))),
            history = listOf(event("Collected at ${L(from)} by $name · receipt $rcpt · added to ${L(to)}'s stock")),
        ) })
    // The same TransferDispatch request type is used as for dispatch, but with pickup details
    // filled in and no vehicle, driver or request fields.
    val input = TransferDispatch(from, to,
        lines = lines, remarks = ds("remarks").trim(),
        pickup = CustomerPickup(name, phone, rcpt, receiptPhoto = ds("photoRcpt"), goodsPhoto = ds("photoGoods")))
    st.enqueue(OpKind.TRANSFER_DISPATCH, apiJson.encodeToJsonElement(TransferDispatch.serializer(), input),
        Effects(movements = docMoves, docs = listOf(doc)),
        "Customer pickup for ${L(to)}", tmp, clientId)
    // this.lines() reads the draft lines, since the local lines holds the converted inputs.
    val total = totDraft(this.lines())
    st.done(Done("check", Tone.ok, "Added to ${L(to)}",
        "$name collected $total. They count as ${L(to)}'s stock until its sales upload takes them out.",
        tmp, clientId,
        rows = listOf(B.KvRow("Movement", "${L(from)} → ${L(to)}"), B.KvRow("Customer", name), B.KvRow("Shop receipt", rcpt, mono = true)),
        effects = listOf(B.Effect(L(from), "−$total", C.err),
            B.Effect(L(to), "+$total", C.ok))))
}

/** Finds a live customer pickup that already used this receipt number. */
private fun S.usedReceipt(receipt: String): Doc? =
    data.docs.firstOrNull { it.pickup && it.status != DocStatus.VOIDED &&
        it.invoice?.equals(receipt.trim(), true) == true }

/**
 * Warns that a receipt number was already used by an earlier pickup, and offers either to go back
 * to the form or to open that doc.
 */
private fun S.usedReceiptDialog(d: Doc) {
    val day = Dates.relativeDay(d.createdAt)
    // "Today" and "Yesterday" read as "collected today/yesterday"; any other day as "collected on <day>".
    val doneLabel = if (day == "Today" || day == "Yesterday") day.lowercase() else "on $day"
    // The doc's invoice field holds the pickup receipt number.
    val receiptNo = d.invoice
    st.dialog(DialogModel("alert", Tone.warn,
        "This receipt was already used",
        "$receiptNo was collected $doneLabel as ${d.id} by ${d.customer}. Check the receipt number before releasing stock again.",
        listOf(
            DialogAction("Check Receipt Number", "p") { st.dialog(null) },
            DialogAction("View ${d.id}", "s") { st.push("txn", "id" to d.id) },
        )))
}

/**
 * Lists what can be received into this location: deliveries in transit to it, or customer returns.
 */
fun S.receiveChooserScreen(): Screen {
    // Incoming means docs addressed to this location that are still in TRANSIT.
    val me = myLoc(); val inc = data.docs.filter { it.to == me && it.status == DocStatus.TRANSIT }
    // With exactly one delivery on the way, tapping opens it directly; with none or several, the
    // incoming list is opened instead.
    val blocks = listOf(
        B.Head("Where is the stock coming from?"),
        B.Menu(listOf(
            MenuItem("wh", "From warehouse",
                if (inc.isEmpty()) "Nothing on the way" else "${inc.size} on the way",
                C.brand50, C.brandInk, onTap = {
                    if (inc.size == 1) startReceiving(inc.first().id) else st.push("incoming")
                }),
            MenuItem("user", "From customer", "Customer returns sold products", C.brand50, C.brandInk, onTap = { startCustomerReturn() }),
        )),
    )
    return Screen("Receive Delivery", "Into ${L(me)}", body = Body.Blocks(blocks))
}

/**
 * The route stack includes the chooser screen, so leaving the flow lands back on it rather than on
 * home.
 */
fun S.startCustomerReturn() {
    st.startFlow(listOf(Route("home"), Route("rcvsel"), Route("cr")),
        mapOf("flow" to "cr", "step" to 0))
}

// Customer return flow: customer details, returned products, evidence photos, then review and confirm.
internal fun S.customerReturnScreen(): Screen {
    // Customer returns always come into the user's own location.
    val loc = myLoc()
    val steps = listOf("Customer", "Products", "Evidence", "Review")
    val step = di("step")
    // The reason is matched by enum name, so an empty or unknown stored value means no reason has
    // been chosen yet.
    val reason = CustomerReturnReason.entries.firstOrNull { it.name == ds("reason") }
    // The condition follows the reason, and is GOOD until a reason is chosen; it decides which
    // stock bucket the returned units land in.
    val cond = reason?.condition ?: Condition.GOOD
    val blocks = mutableListOf<B>()
    val prog = steps(steps, step)
    val foot: Foot
    when (step) {
        0 -> {
            // Step 0 needs a non-blank name and phone and a reason; the invoice is optional.
            val ok = ds("name").isNotBlank() && ds("phone").isNotBlank() && reason != null
            foot = Foot(
                primary = FootBtn("Add Products", ifOk(ok, next(step)), !ok),
                err = if (!ok && showErr) {
                    // "Choose a reason." shows only when name and phone are both filled; any other
                    // failure shows the name and phone message.
                    if (reason == null && ds("name").isNotBlank() && ds("phone").isNotBlank()) {
                        "Choose a reason."
                    } else "Enter the customer name and phone."
                } else ""
            )
            blocks += B.Input(
                "Customer name", ds("name"), "Enter name",
                { st.setD("name" to it) }, error = showErr && ds("name").isBlank(),
            )
            blocks += B.Input(
                "Phone number", ds("phone"), "Enter phone", { st.setD("phone" to it) },
                keyboard = KeyboardType.Phone, error = showErr && ds("phone").isBlank(),
            )
            blocks += B.Input(
                "Original invoice", ds("invoice"), "e.g. INV-2240", { st.setD("invoice" to it) },
                opt = "Optional",
            )
            // Each reason's subtitle comes from its condition: DAMAGED and EXPIRED name those
            // buckets, and anything else returns to available stock.
            blocks += B.Radio(
                "Reason for return",
                CustomerReturnReason.entries.map { r ->
                    B.RadioOpt(
                        r.label,
                        when (r.condition) {
                            Condition.DAMAGED -> "Goes to damaged stock"
                            Condition.EXPIRED -> "Goes to expired stock"
                            else -> "Goes back to available stock"
                        },
                        reason == r,
                    ) { st.setD("reason" to r.name) }
                },
                error = showErr && reason == null,
            )
        }
        1 -> {
            // No location is passed, so returned quantities are not capped by stock; only at least
            // one positive line is required.
            val ok = linesOk()
            foot = Foot(
                primary = FootBtn("Add Evidence", ifOk(ok, next(step)), !ok),
                sumK = "Returning", sum = totDraft(lines()),
                err = if (!ok && showErr) "Add at least one product with a quantity." else "",
            )
            blocks += B.Lines(
                "Products returned", lineItems("lines", null, cond = cond),
                { pickProduct("lines", null) },
            )
        }
        2 -> {
            val refund = ds("refund")
            // Needs a goods photo and a Yes or No answer; the refund invoice photo is required
            // only when the answer is "Yes".
            val ok = ds("photoGoods").isNotEmpty()
                && refund.isNotEmpty() && (refund == "No" || ds("photoRef").isNotEmpty())
            foot = Foot(
                primary = FootBtn("Review Return", ifOk(ok, next(step)), !ok),
                err = if (!ok && showErr) when {
                    // The message names the first thing missing, in the same order as the ok test
                    // above.
                    ds("photoGoods").isEmpty() -> "Take a photo of the returned goods."
                    refund.isEmpty() -> "Say whether a refund was issued."
                    else -> "Take a photo of the refund invoice."
                } else "",
            )
            blocks += photoBlock("Photo of returned goods", "photoGoods",
                "Show the products and their condition")
            blocks += B.Seg(
                listOf("Yes", "No").map { v -> B.SegItem(v, refund == v) { st.setD("refund" to v) } },
                "Refund issued?",
            )
            // The refund photo block appears only for "Yes", so switching to "No" hides it while
            // any photo already stored under "photoRef" stays in the draft.
            if (refund == "Yes") {
                blocks += photoBlock("Refund invoice", "photoRef",
                    "Photograph the signed refund invoice")
            }
            blocks += B.TextArea(
                "Remarks", "Optional", ds("remarks"),
                "What did the customer say?", { st.setD("remarks" to it) },
            )
        }
        else -> {
            foot = Foot(
                primary = FootBtn("Confirm Return", {
                    // A fresh random id is created per confirm and shared by the doc and the
                    // queued op.
                    val id = UUID.randomUUID().toString()
                    val ref = st.tempId("CR")
                    val lineSrc = lineInputs()
                    // Movements put the returned units into this location's bucket for cond.
                    val moves = StockRules.customerReturn(loc, cond, lineSrc)
                    // "CU" is the doc's source, and each doc line carries cond so the review and
                    // the doc show the same bucket.
                    val doc = provisional(ref, DocType.CUSTRET, DocStatus.RECEIVED, "CU", loc, id,
                        lineSrc.map { l -> DocLine(l.productId, l.qty, cond) }, moves) { d ->
                        d.copy(
                            customer = ds("name").trim(),
                            customerPhone = ds("phone").trim(),
                            invoice = ds("invoice").trim().ifEmpty { null },
                            reason = reason!!.label,
                            refundIssued = ds("refund") == "Yes",
                            remarks = ds("remarks").trim(),
                        )
                    }
                    // reason!! relies on step 0 only advancing once a reason is chosen. The
                    // invoice is sent trimmed even when empty, while the doc stores null for it.
                    st.enqueue(
                        OpKind.CUSTOMER_RETURN,
                        apiJson.encodeToJsonElement(
                            CustomerReturnCreate.serializer(),
                            CustomerReturnCreate(
                                loc, ds("name").trim(), ds("phone").trim(),
                                ds("invoice").trim(), reason!!, lineSrc,
                                ds("refund") == "Yes", ds("photoGoods"),
                                ds("photoRef").ifEmpty { null }, ds("remarks").trim(),
                            ),
                        ),
                        Effects(moves, listOf(doc)),
                        "Customer return from ${ds("name").trim()}", ref, id,
                    )
                    // GOOD returns read as going to available stock; other conditions name the
                    // bucket and say the return was sent to the admin issues queue.
                    val kind = if (cond == Condition.GOOD) " available stock." else " as ${cond.label.lowercase()}. Sent to Admin’s issues queue."
                    st.done(Done(
                        icon = "check", tone = Tone.ok, title = "Customer return logged",
                        sub = "${totDraft(lines())} added to ${L(loc)}$kind",
                        tempId = ref, clientId = id,
                        rows = listOf(B.KvRow("Movement", "Customer → ${L(loc)}")),
                        effects = listOf(B.Effect(
                            "${L(loc)} · ${if (cond == Condition.GOOD) "Available" else cond.label}",
                            "+${totDraft(lines())}",
                            if (cond == Condition.GOOD) C.ok else C.warn,
                        )),
                    ))
                }),
                secondary = FootBtn("Back", { st.setD("step" to 2) }),
            )
            // Summary of the movement from the customer into this location, with the draft total
            // in the middle.
            blocks += B.Move(
                "Customer", L(loc),
                mid = totDraft(lines()),
            )
            // The return number is shown as pending because the real id is only assigned once the
            // op is saved.
            blocks += B.Kv(listOf(
                B.KvRow("Return number", "Assigned when saved"),
                B.KvRow("Customer", ds("name")),
                B.KvRow("Phone", ds("phone")),
                B.KvRow("Original invoice", ds("invoice").ifBlank { "—" }),
                B.KvRow("Reason", reason?.label ?: ""),
                B.KvRow("Refund issued", ds("refund")),
            ))
            // Product rows carry the condition pill unless the condition is GOOD.
            blocks += B.PLines("Products", plines(lines(), cond), totDraft(lines()))
            if (ds("remarks").isNotBlank()) {
                blocks += B.Text("Remarks", ds("remarks"))
            }
        }
    }
    // back(step) steps down through the four steps and leaves the flow from the first one.
    return Screen(
        "Customer Return", "Customer → ${L(loc)}",
        onBack = back(step), prog = prog, foot = foot, body = Body.Blocks(blocks),
    )
}

/**
 * Seeds the return flow with a destination warehouse chosen in advance.
 */
fun S.startReturn() {
    val loc = myLoc()
    // Prefers the location's own supplierId, then the first warehouse, and finally an empty
    // string, which the reason step treats as no destination.
    val sup = data.locationById[loc]?.supplierId ?: data.warehouses().firstOrNull() ?: ""
    st.startFlow(
        stack = listOf(Route("home"), Route("rt")),
        d = mapOf("flow" to "rt", "step" to 0, "to" to sup),
    )
}

// Return flow in four steps (reason, products, evidence, review). The reason decides the
// condition of the returned stock; once sent, the return stays in transit until the
// receiving warehouse confirms it.
fun S.returnScreen(): Screen {
    // Returns always leave from the user's own location.
    val me = myLoc()
    val driver = ds("driverId"); val vehicle = ds("vehicleId")
    val reason = ReturnReason.entries.find { it.name == ds("reason") }
    // With no reason chosen yet, lines are checked against Good stock.
    val cond = reason?.condition ?: Condition.GOOD
    val steps = listOf("Reason", "Products", "Evidence", "Review")
    val c = ArrayList<B>(); val target = ds("to")
    val foot = when (di("step")) {
        0 -> {
            c += B.Head("Why are you returning stock?")
            // Picking a different reason clears the lines, because the stock bucket they were
            // checked against changes; picking the same reason again keeps them.
            c += B.Radio("Return reason", listOf(
                ReturnReason.EXPIRED to "Condition is set to Expired automatically",
                ReturnReason.DAMAGED to "Condition is set to Damaged · photo required",
                ReturnReason.EXCESS to "More than the shop needs · condition stays Good").map { (r, sub) ->
                B.RadioOpt(r.label, sub, reason == r,
                    { st.setD("reason" to r.name, "lines" to (if (reason == r) lines() else emptyList<LineDraft>())) })
            }, showErr && reason == null)
            c += B.Fixed("From", L(me))
            // The sheet lists every warehouse, and a pick overwrites the seeded "to".
            c += B.Select("To", L(target), "Select warehouse", false, {
                st.sheet(SheetSpec.Opts("Receiving warehouse", "", data.warehouses().map { SheetSpec.Opt(it, L(it)) }, target) { st.setD("to" to it); st.sheet(null) })
            })
            // Continuing needs both a reason and a destination; the footer message covers the
            // missing reason.
            Foot(FootBtn("Choose Products", ifOk(reason != null && target.isNotEmpty(), next(0)), reason == null), err = if (reason == null && showErr) "Choose a return reason." else "")
        }
        1 -> {
            // Both the stock check and the pill use the reason's condition. For example, an
            // EXPIRED return is capped by the expired stock at this location, not by good stock.
            c += B.Lines("Products to return", lineItems("lines", me, cond, cond), { pickProduct("lines", me, cond) })
            // The optional expiry field is offered only for expired returns; its value is still
            // read on review and send for other reasons.
            if (ds("reason") == ReturnReason.EXPIRED.name)
                c += B.Input("Expiry date", ds("expiry"), "e.g. 12/09/2026", { st.setD("expiry" to it) }, opt = "Optional")
            // linesOk with me and cond requires every quantity to be positive and within that
            // bucket's stock here.
            val ok = linesOk("lines", me, cond)
            // The error also shows without showErr as soon as any line exceeds the stock in its
            // bucket.
            Foot(FootBtn("Add Evidence", ifOk(ok, next(1)), !ok), sumK = "Returning", sum = totDraft(lines()),
                err = if (!ok && (showErr || linesOver("lines", me, cond))) "Add at least one product with a valid quantity." else "")
        }
        2 -> {
            // Damaged returns need a photo; for other reasons the photo is optional.
            val damaged = reason == ReturnReason.DAMAGED
            // A damaged return needs a photo before it can be reviewed.
            val photoOk = !damaged || ds("photo").isNotEmpty()
            // Names are resolved from the stored ids, and an unmatched or empty id shows as blank.
            val v = data.vehicles.find { it.id == vehicle }?.name ?: ""; val d = data.people.find { it.id == driver }?.name ?: ""
            // A "No vehicle" option with an empty id lets the user clear the choice; only active
            // vehicles are listed.
            c += B.Select("Vehicle", v, "Optional", false, { st.sheet(SheetSpec.Opts("Vehicle", "", listOf(SheetSpec.Opt("", "No vehicle")) + data.vehicles.filter { it.active }.map { SheetSpec.Opt(it.id, it.name, it.plate) }, ds("vehicleId")) { st.setD("vehicleId" to it); st.sheet(null) }) })
            c += B.Select("Driver", d, "Optional", false, { st.sheet(SheetSpec.Opts("Driver", "", listOf(SheetSpec.Opt("", "No driver")) + data.drivers().map { SheetSpec.Opt(it.id, it.name, it.phone) }, ds("driverId")) { st.setD("driverId" to it); st.sheet(null) }) })
            // The last argument marks the photo as optional, so its missing-photo error is
            // suppressed for non-damaged returns.
            c += photoBlock(if (damaged) "Damage photo" else "Photo", "photo", if (damaged) "Required for damaged returns" else "Add a photo if it helps", !damaged)
            c += B.TextArea("Remarks", "Optional", ds("remarks"), "e.g. 20 cartons damaged due to water exposure.", { st.setD("remarks" to it) })
            Foot(FootBtn("Review Return", ifOk(photoOk, next(2)), !photoOk), err = if (!photoOk && showErr) "A photo is required for damaged returns." else "")
        }
        else -> {
            // Review screen: the movement, the key facts, product rows, the photo when present,
            // and remarks when not blank.
            c += B.Move(L(me), L(target), totDraft(lines()))
            c += B.Kv(listOf(B.KvRow("Return number", "Assigned when sent"), B.KvRow("Return reason", reason?.label ?: ""), B.KvRow("Condition", cond.label), B.KvRow("Expiry date", ds("expiry")), B.KvRow("Vehicle", data.vehicles.find { it.id == vehicle }?.name ?: ""), B.KvRow("Driver", data.people.find { it.id == driver }?.name ?: "")))
            c += B.PLines("Products", plines(lines(), cond), totDraft(lines()))
            if (ds("photo").isNotEmpty()) c += B.Thumbs("Evidence", listOf(B.Thumb("Photo", ds("photo"))))
            if (!ds("remarks").isBlank()) c += B.Text("Remarks", ds("remarks"))
            // The send lambda builds the return doc in TRANSIT from this location to the target,
            // queues the ReturnCreate op with those Effects, and shows the Done summary.
            val send: () -> Unit = {
                val idem = UUID.randomUUID().toString()
                val docId = st.tempId("RET")
                val inputs = lineInputs()
                val moves = StockRules.returnDispatch(me, cond, inputs)
                val v = data.vehicles.find { it.id == ds("vehicleId") }
                val p = data.people.find { it.id == ds("driverId") }
                val docLines = inputs.map { DocLine(it.productId, it.qty, cond) }
                val doc = provisional(docId, DocType.RETURN, DocStatus.TRANSIT, me, target, idem, docLines, moves) {
                    // reason!! relies on step 0 requiring a reason. A blank expiry is stored as
                    // null on the doc, while the request gets the trimmed string.
                    it.copy(reason = reason!!.label, expiry = ds("expiry").takeUnless(String::isBlank),
                        vehicleId = v?.id, vehicle = v?.name,
                        driverId = p?.id, driver = p?.name,
                        remarks = ds("remarks").trim())
                }
                st.enqueue(OpKind.RETURN_CREATE, apiJson.encodeToJsonElement(ReturnCreate.serializer(), ReturnCreate(me, target, reason!!, inputs, v?.id, p?.id, ds("expiry").trim(), ds("photo").takeUnless { it.isEmpty() }, ds("remarks").trim())), Effects(moves, listOf(doc)), "Return to ${L(target)}", docId, idem)
                st.done(Done("truck", Tone.info, "Return In Transit", "${L(target)} will confirm when it arrives. It will not count as available stock until then.", docId, idem,
                    effects = listOf(B.Effect(L(me), "−${totDraft(lines())}", C.err), B.Effect("In Transit", "+${totDraft(lines())}", C.info)),
                    rows = listOf(B.KvRow("Movement", L(me) + " → " + L(target)), B.KvRow("Reason", reason.label))))
            }
            // The confirm button has no ifOk guard; the earlier steps gate entry to this step.
            Foot(FootBtn("Confirm & Send", send))
        }
    }
    // Title and subtitle both show the route from this location to the target; the progress bar
    // and back handling follow the current step.
    return Screen("Return to Warehouse", L(me) + " → " + L(target), onBack = back(di("step")), prog = steps(steps, di("step")), foot = foot, body = Body.Blocks(c))
}

// ═══════════════════════════════════════════════════════════════════
//  Request form handlers
// ═══════════════════════════════════════════════════════════════════

internal fun S.requestFormWarehouse(): () -> Unit = {
    val to = ds("to")
    st.sheet(SheetSpec.Opts("Warehouse", "",
        data.warehouses().map { SheetSpec.Opt(it, L(it)) }, to) { id ->
        st.setD("to" to id); st.sheet(null)
    })
}

/**
 * The request picker has no location, so requested quantities are not limited by stock.
 */
internal fun S.requestFormAddLines(): () -> Unit = {
    pickProduct("lines", null)
}

internal fun S.requestFormSetNote(): (String) -> Unit = { v -> st.setD("note" to v) }

/**
 * Submits the request form. With an edit id, an open request is updated:
 * if its creation op is still queued, that op is rewritten in place,
 * otherwise an edit op is enqueued. Without an edit id a new request is
 * created and queued.
 */
internal fun S.requestFormSubmit(editId: String, from: String): () -> Unit = {
    val lines = lineInputs()
    if (editId.isNotEmpty()) {
        // The request being edited is looked up by id among the loaded requests.
        val req = data.requests.firstOrNull { it.id == editId }
        // Only OPEN requests can be edited. A missing id or any other status falls through to the
        // "already fulfilled" toast.
        if (req != null && req.status == RequestStatus.OPEN) {
            // The updated copy keeps the request id and status, and replaces the destination,
            // lines and note while stamping editedAt.
            val updated = req.copy(toId = ds("to"),
                lines = lines.map { RequestLine(it.productId, it.qty) },
                note = ds("note").trim(), editedAt = Instant.now().toString())
            // A pending op for this id means the create has not been sent yet, so there is nothing
            // on the server to edit.
            val draft = pendingOpFor(editId)
            if (draft != null) {
                // The queued create is rewritten with the new content, and its effects are
                // replaced by the updated request, so a single create still goes out.
                val arg = RequestCreate(from, ds("to"), lines,
                    ds("note").trim())
                st.updatePending(draft.copy(
                    body = apiJson.encodeToJsonElement(RequestCreate.serializer(), arg),
                    effects = draft.effects.copy(requests = listOf(updated))))
            } else {
                // Once the create has left the queue, the change goes out as a separate edit op
                // that carries the request id.
                val arg = RequestEdit(editId, ds("to"), lines,
                    ds("note").trim())
                st.enqueue(OpKind.REQUEST_EDIT,
                    apiJson.encodeToJsonElement(RequestEdit.serializer(), arg),
                    Effects(requests = listOf(updated)), "Edit $editId")
            }
            // The form is popped before the toast is shown, and no Done screen appears for edits.
            st.pop()
            st.toast("$editId updated")
        } else {
            // A toast tells the user the request can no longer be changed.
            st.toast("This request has already been fulfilled")
        }
    } else {
        // A new request gets a random key and a temp "RQ" id, and its provisional copy starts
        // OPEN.
        val idemKey = UUID.randomUUID().toString()
        val tempId = st.tempId("RQ")
        val provisional = StockRequest(id = tempId, fromId = from, toId = ds("to"),
            status = RequestStatus.OPEN, note = ds("note").trim(),
            createdAt = Instant.now().toString(), createdBy = me?.name ?: "",
            lines = lines.map { RequestLine(it.productId, it.qty) })
        // The temp id and key passed here are the same ones shown on the Done screen.
        st.enqueue(OpKind.REQUEST_CREATE,
            apiJson.encodeToJsonElement(RequestCreate.serializer(),
                RequestCreate(from, ds("to"), lines, ds("note").trim())),
            Effects(requests = listOf(provisional)),
            "Request to ${L(ds("to"))}", tempId, idemKey)
        // The Done screen reports the total from the draft lines and passes "rqd" as its record
        // value.
        st.done(Done("req", Tone.brand, "Request sent",
            "${L(ds("to"))} will see it on their Home screen.", tempId, idemKey,
            listOf(B.KvRow("Movement",
                "${L(from)} → ${L(ds("to"))}"),
                B.KvRow("Quantity", totDraft(this.lines()))), emptyList(), "rqd"))
    }
}

// ═══════════════════════════════════════════════════════════════════
//  Stock Count flow: count → review
// ═══════════════════════════════════════════════════════════════════

fun S.startCount() {
    // Counts start as an empty map keyed by product id, and startedAt is stamped when the flow
    // opens.
    st.startFlow(listOf(Route("home"), Route("sc")), mapOf(
        "flow" to "sc", "step" to 0, "counts" to emptyMap<String, CountDraft>(),
        "startedAt" to Instant.now().toString()))
}

fun S.countScreen(): Screen {
    // Every active product is listed; a product counts as counted only once it has an entry in the
    // counts map.
    val loc = myLoc(); val step = di("step"); val items = data.activeProducts()
    // The local n holds the number of counted products and shadows the member n, which is why
    // calls below go through this.n.
    val counts = countDraft(); val n = counts.size
    val prog = steps(listOf("Count", "Review"), step)

    // Step 0 is the counting list, and any other step renders the review.
    if (step == 0) {
        return Screen(
            title = "Stock Count", sub = "${L(loc)} · ${Dates.dayLabel(today())}",
            onBack = back(0), prog = prog,
            foot = Foot(primary = FootBtn("Review Count", {
                // Both the disabled state and this toast stop an empty count from reaching review.
                if (n > 0) st.setD("step" to 1) else st.toast("Count at least one product")
            }, n == 0),
                sumK = "Counted", sum = "$n of ${items.size} products",
                err = if (n == 0) "Count at least one product." else ""),
            body = Body.Blocks(listOf(
                B.Banner(Tone.info, "info", "Count what is physically there",
                    "System quantities stay hidden until you submit, so your count is independent."),
                B.Count(items.map { p ->
                    val c = counts[p.id]
                    // Damaged / expired figures shown next to the category
                    val flags = if (c != null) listOfNotNull(
                        c.damaged.takeIf { it > 0 }?.let { "$it damaged" },
                        c.expired.takeIf { it > 0 }?.let { "$it expired" }) else emptyList()
                    // Uncounted rows show "Count" instead of a number; damaged and expired figures
                    // are appended to the subtitle only when they are above zero.
                    B.CountRow(p.name,
                        (listOf("${p.category} · ${p.unit.label}") + flags).joinToString(" · "),
                        c?.let { this.n(it.counted) } ?: "Count", c != null) { openCountSheet(counts, p.id) }
                }))))
    }

    // Only counted products reach review. For example, with 10 active products and 7 counted, the
    // note reports 3 as skipped.
    val list = items.filter { counts.containsKey(it.id) }
    val missed = items.size - list.size
    return Screen(
        title = "Stock Count", sub = "${L(loc)} · ${Dates.dayLabel(today())}",
        onBack = back(1), prog = prog,
        foot = Foot(primary = FootBtn("Submit Count", { submitCount(loc) }),
            secondary = FootBtn("Back to Counting", { st.setD("step" to 0) })),
        body = Body.Blocks(listOfNotNull(
            B.Banner(Tone.info, "info", "Ready to submit",
                "Your figures are compared with the system after you submit. Differences go to Admin as discrepancies; stock doesn't change until Admin resolves them." +
                    (if (list.any { p -> counts.getValue(p.id).let { c -> c.damaged > 0 || c.expired > 0 } })
                        " Units you marked damaged or expired move out of available stock now." else "")),
            B.Cmp(listOf("Counted", "Damaged", "Expired"),
                list.map { p ->
                    val c = counts.getValue(p.id)
                    // The expired column is highlighted when expired units exist; otherwise it
                    // uses the normal text colour.
                    B.CmpRow(p.name, this.n(c.counted),
                        if (c.damaged > 0) this.n(c.damaged) else "—",
                        if (c.expired > 0) this.n(c.expired) else "—",
                        if (c.expired > 0) C.warn else C.text2)
                }),
            if (missed > 0) B.Note("$missed ${if (missed == 1) "product wasn't" else "products weren't"} counted and will be skipped.") else null)))
}

/**
 * The sheet edits a total and one flagged amount under a single condition. Its starting flagged
 * figure is damaged plus expired, with EXPIRED preselected if any expired units exist.
 */
private fun S.openCountSheet(counts: Map<String, CountDraft>, productId: String) {
    val p = P(productId); val c = counts[productId]
    st.sheet(SheetSpec.Count(p.name, "Count all conditions together", p.unit.plural,
        c?.counted, null, "both",
        (c?.damaged ?: 0L) + (c?.expired ?: 0L),
        if ((c?.expired ?: 0L) > 0) Condition.EXPIRED else Condition.DAMAGED) { total, flagged, cond ->
        val next = countDraft().toMutableMap()
        // The flagged amount goes only into the chosen condition, and the other is set to zero.
        // For example, 3 flagged as EXPIRED gives CountDraft(total, 0, 3), even if damaged units
        // were recorded before.
        next[productId] = CountDraft(total,
            if (cond == Condition.DAMAGED) flagged else 0L,
            if (cond == Condition.EXPIRED) flagged else 0L)
        // The whole counts map is written back with this product's entry replaced, and the sheet
        // is closed.
        st.setD("counts" to next); st.sheet(null)
    })
}

private fun S.submitCount(loc: String) {
    val counts = countDraft()
    // Each counted product becomes one line carrying its counted, damaged and expired figures and
    // its note; uncounted products are left out.
    val lines = counts.entries.map { (id, c) ->
        CountLineInput(id, c.counted, c.damaged, c.expired, c.note)
    }
    // Local preview of the count's movements; a failure leaves none.
    val result = runCatching { StockRules.count(loc, lines, { 0 }, data.stock) }.getOrNull()
    // The key and temp id are shared by the queued submit and the Done screen.
    val idemKey = UUID.randomUUID().toString()
    val tempId = st.tempId("CNT")
    // The flow's startedAt is sent when present, and otherwise the submit time. The Effects carry
    // only movements, and none if the preview failed.
    st.enqueue(OpKind.COUNT_SUBMIT,
        apiJson.encodeToJsonElement(CountSubmit.serializer(),
            CountSubmit(loc, ds("startedAt").ifEmpty { Instant.now().toString() }, lines)),
        Effects(movements = result?.movements.orEmpty()),
        "Stock count at ${L(loc)}", tempId, idemKey)
    // The Done text is filled in later with the number of issues passed to issueText; zero issues
    // reads as a full match.
    st.done(Done("clip", Tone.warn, "Count submitted", "", tempId, idemKey,
        listOf(B.KvRow("Location", L(loc)),
            B.KvRow("Products counted", counts.size.toString())),
        issueText = { issues: Int ->
            if (issues == 0) "Everything matches the system balance."
            else buildString {
                append("$issues ${if (issues == 1) "issue was" else "issues were"} sent to Admin for review. Count differences don't change stock until Admin resolves them.")
                // The damaged or expired sentence is added only when some submitted line flagged
                // such units.
                if (lines.any { it.damaged > 0 || it.expired > 0 })
                    append(" Units marked damaged or expired were moved out of available stock.")
            }
        }, record = "cntd"))
}
