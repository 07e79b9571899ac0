/*
 * Builds the screen models for a stock transfer wizard and for stock requests: the request list,
 * the request detail with a requested-versus-sent comparison, request deletion and the request
 * form. transferScreen picks body blocks and a footer from the current step and mode, and customer
 * pickup swaps the transport and loading steps for a customer-details step. requestDetailScreen
 * chooses its footer from the request status and the user's role, and shows requestCompare's table
 * when that returns one. deleteRequest either drops a still-pending queued op or enqueues a delete
 * op. startRequest pushes the form and seeds the draft values that requestFormScreen then reads
 * back.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.RequestDelete
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.core.PendingOp
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.LineDraft
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.StockRequest
import java.time.Instant

/**
 * Steps 0 to 3 map to the first four branches, and any other step value, including 4, falls into
 * the loading branch. Pickup requires mode "shop" as well as the pickup value, so a leftover
 * pickup value in warehouse mode is ignored.
 */
fun S.transferScreen(): Screen {
    val loc = myLoc()
    val step = di("step")
    val mode = ds("mode")
    val to = ds("to")
    val pickup = mode == "shop" && db("pickup")
    val inWarehouse = di("firstStep") == 1
    val title = if (pickup) "Customer Pickup" else if (mode == "shop") "Send to Sales Point" else "Send to Warehouse"

    val names =
        if (pickup) listOf("Destination", "Products", "Customer", "Review")
        else listOf("Destination", "Products", "Transport", "Review", "Loading")
    // When firstStep is 1, the "Destination" name is dropped and the index shifted down by one.
    // For example, step 2 shows as index 1 of Products, Transport, Review, Loading.
    val prog = if (inWarehouse) steps(names.drop(1), step - 1) else steps(names, step)

    // The fallback "the shop" is only used in texts, such as the pickup banner. The subtitle omits
    // the arrow until a destination is chosen.
    val toName = if (to.isEmpty()) "the shop" else L(to)
    val fromName = L(loc)
    val subtitle = fromName + (if (to.isNotEmpty()) " \u2192 " + L(to) else "")
    val c = mutableListOf<B>()
    val foot: Foot?

    when (step) {
        0 -> {
            // STEP 1 — Destination
            val dests = if (mode == "shop") data.shops() else data.warehouses().filter { it != loc }
            c.add(B.Fixed("From", fromName))
            val options = dests.map { dest ->
                B.RadioOpt(L(dest), stockLine(dest), to == dest) { st.setD("to" to dest) }
            }
            // The radio group only shows its error once showErr is set and nothing is chosen.
            c.add(B.Radio("To", options, showErr && to.isEmpty()))
            // An open request from the chosen shop to this location is only looked up in shop
            // mode. When one exists, the footer is null, so the user must continue through the
            // request block's fill or skip callbacks.
            val req = if (mode == "shop" && to.isNotEmpty()) openRequest(to, loc) else null
            if (req != null) {
                // Pairs each product id with its quantity, which is the form tot takes.
                val pairs = req.lines.map { it.productId to it.qty }
                c.add(
                    B.Request(
                        "${L(req.fromId)} requested ${tot(pairs)}",
                        "${req.id} · ${Dates.relative(req.createdAt)}",
                        req.lines.map {
                            B.PLine(P(it.productId).name, "${n(it.qty)} ${us(it.productId)}")
                        },
                        {
                            fillFromRequest(req)
                        },
                        { skipRequest() }
                    )
                )
                foot = null
            } else {
                foot = Foot(
                    FootBtn("Choose Products", ifOk(to.isNotEmpty()) { toProductsStep() }, to.isEmpty()),
                    err = if (showErr && to.isEmpty()) "Choose where the stock is going." else ""
                )
            }
        }
        1 -> {
            // STEP 2 — Products
            val ok = linesOk("lines", loc)
            val over = linesOver("lines", loc)
            // The delivery-or-pickup choice is only offered when sending to a shop.
            if (mode == "shop") {
                c.add(B.Seg(listOf(
                    B.SegItem("Our delivery", !pickup) { chooseOurDelivery() },
                    B.SegItem("Customer pickup", pickup) { chooseCustomerPickup() }
                ), "How is the stock leaving?"))
                if (pickup) c.add(B.Banner(Tone.info, "user", "The customer collects it here", "They paid at $toName. The stock goes straight into $toName's stock, and $toName's sales upload takes it out."))
            }
            // Only drafts that were filled from a request get the comparison banner, and the
            // banner is skipped if that request is no longer in data.
            if (db("fromReq")) {
                val req = data.requests.firstOrNull { it.id == ds("reqId") }
                if (req != null) {
                    val reqTot = req.lines.sumOf { it.qty }
                    val sendTot = lines().sumOf { it.qty }
                    // Differs when a requested line is missing or changed, or a product was added that was not requested
                    val diff = !(req.lines.all { ln -> lines().firstOrNull { it.pid == ln.productId }?.qty == ln.qty } && lines().all { l -> req.lines.any { it.productId == l.pid } })
                    c.add(
                        B.Banner(
                            if (diff) Tone.warn else Tone.info, "info",
                            "Filled from request ${req.id}",
                            if (diff) "Sending ${n(sendTot)} of ${n(reqTot)} requested. ${L(req.fromId)} will see the difference."
                            else "Matches the request: ${n(reqTot)} units."
                        )
                    )
                }
            }
            c.add(B.Lines("Products to send", lineItems("lines", loc), { pickTransferProducts(loc) }))
            // The button label follows the pickup choice, because the next step asks for either
            // customer or transport details. It is dimmed while ok is false.
            val cta = FootBtn(if (pickup) "Add Customer Details" else "Add Transport Details", ifOk(ok, next(step)), !ok)
            val total = totDraft(lines())
            // The over-stock message wins over the empty-lines one and appears even before showErr
            // is set.
            val err = if (over) "Some quantities are more than you have. Reduce them to continue." else if (showErr && !ok) "Add at least one product with a quantity." else ""
            foot = Foot(cta, sumK = "Sending", sum = total, err = err)
        }
        2 -> {
            // STEP 3 — Transport or customer details
            if (pickup) {
                val fields = listOf("name", "phone", "receipt", "photoRcpt", "photoGoods")
                // All five fields, including both photos, must be non-blank. Remarks are not
                // checked.
                val pickupOk = fields.all { ds(it).isNotBlank() }
                c.add(transferInput("Customer name", "name", "Enter name", KeyboardType.Text))
                c.add(transferInput("Phone number", "phone", "Enter phone", KeyboardType.Phone))
                c.add(transferInput("Receipt number", "receipt", "From $toName, e.g. 000231", KeyboardType.Text))
                c.add(photoBlock("Shop receipt", "photoRcpt", "Photo of the receipt from $toName"))
                c.add(photoBlock("Goods collected", "photoGoods", "The products as handed to the customer"))
                c.add(B.TextArea("Remarks", "Optional", ds("remarks"), "Anything to note about the pickup", { setRemarks(it) }))
                foot = Foot(
                    FootBtn("Review Pickup", ifOk(pickupOk) { reviewPickup(step) }, !pickupOk),
                    err = if (showErr && !pickupOk) "Fill in the customer details and add both photos." else ""
                )
            } else {
                // Vehicle and driver are resolved by id, so an id with no matching record counts
                // as not selected and blocks ok.
                val v = data.vehicles.firstOrNull { it.id == ds("vehicleId") }
                val d = data.people.firstOrNull { it.id == ds("driverId") }
                val esc = strs("escorts")
                val ok = v != null && d != null
                c.add(
                    B.Select("Vehicle", v?.name ?: "", "Select vehicle", showErr && v == null, {
                        pickVehicle()
                    })
                )
                c.add(B.Select("Driver", d?.name ?: "", "Select driver", showErr && d == null, {
                    pickDriver()
                }))
                c.add(
                    B.Chips("Escorts", esc.map { id ->
                        val p = data.people.firstOrNull { it.id == id }
                        (p?.name ?: id) to { st.setD("escorts" to (esc - id)) }
                    }, "Add Escort", "Optional") {
                        addEscort(esc)
                    }
                )
                c.add(B.TextArea("Remarks", "Optional", ds("remarks"), "Add any special instructions or exceptions", { setRemarks(it) }))
                foot = Foot(
                    FootBtn("Review Transfer", ifOk(ok, next(step)), !ok),
                    err = if (showErr && !ok) "Select a vehicle and driver." else ""
                )
            }
        }
        3 -> {
            // STEP 4 — Review
            if (pickup) {
                // The pickup review trims the customer fields for display. The draft values
                // themselves are not changed here.
                c.add(B.Move(L(loc), L(to), totDraft(lines()), "Collected by ${ds("name").trim()}"))
                c.add(
                    B.Kv(listOf(
                        B.KvRow("Transfer number", "Assigned when saved"),
                        B.KvRow("Customer", ds("name").trim()),
                        B.KvRow("Phone", ds("phone").trim()),
                        B.KvRow("Shop receipt", ds("receipt").trim(), true),
                        B.KvRow("Date", Dates.full(Instant.now().toString()))
                    ))
                )
                c.add(B.PLines("Products", plines(lines()), totDraft(lines())))
                if (ds("remarks").isNotBlank()) c.add(B.Text("Remarks", ds("remarks")))
                c.add(
                    B.Thumbs("Evidence", listOf(
                        B.Thumb("Shop receipt", ds("photoRcpt")),
                        B.Thumb("Goods collected", ds("photoGoods"))
                    ))
                )
                c.add(B.Note("$toName's stock goes up by ${totDraft(lines())} now. Its sales upload with this sale takes them out."))
                // Confirm Pickup has no ifOk guard, so this step relies on step 2 having checked
                // the fields.
                foot = Foot(
                    FootBtn("Confirm Pickup", { confirmPickup() }),
                    FootBtn("Edit", { backToProducts() })
                )
            } else {
                c.add(B.Move(L(loc), L(to), totDraft(lines())))
                c.add(
                    B.Kv(listOf(
                        B.KvRow("Transfer number", "Assigned when dispatched"),
                        B.KvRow("Date", Dates.full(Instant.now().toString())),
                        B.KvRow("Vehicle", data.vehicles.firstOrNull { it.id == ds("vehicleId") }?.name ?: ""),
                        B.KvRow("Driver", data.people.firstOrNull { it.id == ds("driverId") }?.name ?: ""),
                        B.KvRow("Escorts", strs("escorts").mapNotNull { id -> data.people.firstOrNull { it.id == id }?.name }.joinToString(" · ").ifEmpty { "None" })
                    ))
                )
                c.add(B.PLines("Products", plines(lines()), totDraft(lines())))
                if (ds("remarks").isNotBlank()) c.add(B.Text("Remarks", ds("remarks")))
                foot = Foot(
                    FootBtn("Confirm Loading", next(step)),
                    FootBtn("Edit", { backToProducts() })
                )
            }
        }
        else -> {
            // STEP 5 — Loading
            val ready = ds("photoVeh").isNotEmpty() && db("confirm")
            val vehicleName = data.vehicles.firstOrNull { it.id == ds("vehicleId") }?.name ?: ""
            c.add(
                B.Bullets("Before you dispatch, make sure", listOf(
                    "Every product is counted as it is loaded",
                    "The driver and escorts watch the loading",
                    "The vehicle is locked before it leaves"
                ))
            )
            c.add(photoBlock("Loaded vehicle photo", "photoVeh", "Show the loaded vehicle with doors open"))
            c.add(photoBlock("Waybill photo (optional)", "photoWb", "Photo of the signed waybill", true))
            c.add(
                B.Confirm(
                    "I confirm that ${totDraft(lines())} have been loaded into the $vehicleName vehicle.",
                    db("confirm"),
                    showErr && !db("confirm")
                ) { toggleLoadedConfirm() }
            )
            // Lists what is still missing, in a fixed order, for the footer message.
            val missing = listOfNotNull(
                if (ds("photoVeh").isEmpty()) "vehicle photo" else null,
                if (!db("confirm")) "confirmation" else null
            )
            foot = Foot(
                FootBtn("Confirm & Dispatch", ifOk(ready) { confirmDispatch() }, !ready),
                err = if (!ready && (showErr || missing.size < 2)) "Still needed: ${missing.joinToString(", ")}." else ""
            )
        }
    }

    return Screen(
        title, subtitle,
        onBack = back(step),
        prog = prog,
        foot = foot,
        body = Body.Blocks(c)
    )
}

fun S.requestsScreen(): Screen {
    val ml = myLoc()
    // Admins see every request, while other users only see requests sent from their own location.
    val reqs = data.requests.filter { it.fromId == ml || isAdmin }
    val open = reqs.filter { it.status == RequestStatus.OPEN }
    // Every status other than OPEN is listed under "Fulfilled".
    val fulfilled = reqs.filter { it.status != RequestStatus.OPEN }
    return Screen(
        "Stock Requests",
        L(ml),
        foot = if (isShop) Foot(FootBtn("New Request", { startRequest(null) })) else null,
        body = Body.Blocks(
            listOfNotNull(
                if (reqs.isEmpty())
                    B.Empty(
                        "req",
                        "No requests yet",
                        "Requests you send to the warehouse appear here."
                    )
                else null,
                if (open.isNotEmpty()) {
                    // The header carries the count of open requests, for example "Awaiting
                    // warehouse · 3".
                    B.Rows("Awaiting warehouse · ${open.size}", open.map { reqRow(it) })
                } else null,
                if (fulfilled.isNotEmpty()) {
                    B.Rows("Fulfilled", fulfilled.map { reqRow(it) })
                } else null
            )
        )
    )
}

/**
 * Compares the requested quantities with the ones on the transfer doc linked by
 * request.transferId. Rows follow the order of the request, with products that only
 * appear on the transfer appended. Null when there is no transfer id or its doc isn't loaded.
 */
fun S.requestCompare(r: StockRequest): B.Cmp? {
    val tId = r.transferId ?: return null
    val doc = data.docById[tId] ?: return null
    // Quantities are summed per product, so duplicate lines for one product add up on both sides.
    val productIds = (r.lines.map { it.productId } + doc.lines.map { it.productId }).distinct()
    val rows = productIds.map { pid ->
        val ordered = r.lines.filter { it.productId == pid }.sumOf { it.qty }
        val sent = doc.lines.filter { it.productId == pid }.sumOf { it.qty }
        B.CmpRow(
            name = P(pid).name,
            a = n(ordered),
            b = n(sent),
            c = if (sent == ordered) "Match" else sn(sent - ordered),
            cColor = if (sent == ordered) C.ok else C.err
        )
    }
    // Totals are summed over all lines directly rather than from the rows, so they match the
    // per-product sums added together.
    val totalOrdered = r.lines.sumOf { it.qty }
    val totalSent = doc.lines.sumOf { it.qty }
    return B.Cmp(
        headers = listOf("Req.", "Sent", "Diff"),
        rows = rows + B.CmpRow(
            name = "Total",
            a = n(totalOrdered),
            b = n(totalSent),
            c = if (totalSent == totalOrdered) "Match" else sn(totalSent - totalOrdered),
            cColor = if (totalSent == totalOrdered) C.ok else C.err
        )
    )
}

fun S.requestDetailScreen(): Screen {
    // The request is looked up by the "id" argument of the top screen. When it is not found, the
    // title falls back to that id, or to an empty string.
    val r = data.requests.firstOrNull { it.id == top.arg("id") }
    if (r == null)
        return Screen(
            top.arg("id") ?: "",
            body = Body.Blocks(
                listOf(
                    B.Empty(
                        "file",
                        "Request not found",
                        "It may have been deleted."
                    )
                )
            )
        )
    val open = r.status == RequestStatus.OPEN
    // Fulfilling requires a warehouse user, an open request and the request being addressed to the
    // user's current location.
    val canFulfil = isWh && open && r.toId == myLoc()
    // When an open request targets another of the user's warehouses, the footer instead offers to
    // switch to that warehouse.
    val canSwitch = isWh && open && r.toId in st.myWarehouses() && r.toId != myLoc()
    return Screen(
        r.id,
        "Stock request",
        foot = when {
            open && isShop -> Foot(
                FootBtn("Edit Request", { startRequest(r.id) }),
                FootBtn("Delete Request", {
                    st.dialog(
                        DialogModel(
                            "alert", Tone.err, "Delete ${r.id}?",
                            "The warehouse will no longer see this request.",
                            listOf(
                                DialogAction("Delete Request", "p") { deleteRequest(r) },
                                DialogAction("Keep", "s") { st.dialog(null) }
                            )
                        )
                    )
                }, danger = true)
            )
            canFulfil -> Foot(
                FootBtn(
                    "Fulfil Request",
                    { startTransfer("shop", r.fromId) })
            )
            canSwitch -> Foot(
                FootBtn(
                    "Switch to ${L(r.toId)}",
                    { st.switchWarehouse(r.toId) })
            )
            else -> null
        },
        body = Body.Blocks(
            listOfNotNull(
                B.Status(
                    "Stock request", time = Dates.relative(r.createdAt),
                    pill = if (open) Pill("Awaiting warehouse", Tone.info)
                    else Pill("Fulfilled", Tone.ok)
                ),
                B.Move(
                    L(r.fromId), L(r.toId),
                    tot(r.lines.map { it.productId to it.qty })
                ),
                // Requested vs sent when a transfer doc exists, otherwise just the requested lines.
                requestCompare(r)
                    ?: B.PLines(
                        "Products requested",
                        r.lines.map {
                            B.PLine(
                                P(it.productId).name,
                                "${n(it.qty)} ${us(it.productId)}"
                            )
                        },
                        tot(r.lines.map { it.productId to it.qty })
                    ),
                B.Kv(
                    listOf(
                        B.KvRow("Requested by", r.createdBy),
                        B.KvRow("Fulfilled in", r.transferId.orEmpty(), mono = true),
                        B.KvRow("Fulfilled", r.fulfilledAt?.let { Dates.relative(it) } ?: "")
                    )
                ),
                r.note.takeIf { it.isNotBlank() }?.let { B.Text("Note", it) },
                r.transferId?.let {
                    B.Menu(
                        listOf(
                            MenuItem(
                                "truck", "Open transfer $it", "",
                                C.infoBg, C.info
                            ) { st.push("txn", "id" to it) }
                        )
                    )
                }
            )
        ),
        load = readOnOpen("req:${r.id}")
    )
}

/**
 * Matches the first op whose tempId equals the given id and whose status is exactly "pending".
 */
internal fun S.pendingOpFor(tempId: String): PendingOp? =
    data.ops.firstOrNull { it.tempId == tempId && it.status == "pending" }

/**
 * Deletion depends on whether the request still has a pending op under its id. If so, that op is
 * removed by its clientId; otherwise a REQUEST_DELETE op is enqueued with effects naming the
 * request id.
 */
private fun S.deleteRequest(r: StockRequest) {
    val existing = pendingOpFor(r.id)
    if (existing != null) {
        // Still pending in the queue: drop the op instead of queueing a delete.
        st.c.repo.removeOp(existing.clientId)
    } else {
        st.enqueue(
            OpKind.REQUEST_DELETE,
            apiJson.encodeToJsonElement(RequestDelete.serializer(), RequestDelete(r.id)),
            Effects(deletedRequests = listOf(r.id)),
            label = "Delete ${r.id}"
        )
    }
    // Both branches end with the same pop and toast, so the message reads the same whichever path
    // was taken.
    st.pop()
    st.toast("${r.id} deleted")
}

fun S.startRequest(editId: String?) {
    // An editId that matches no request leaves existing null, so the form falls back to defaults
    // while editId is still stored.
    val existing = editId?.let { id -> data.requests.firstOrNull { it.id == id } }
    val ml = myLoc()
    // The default target is the location's supplierId, then the first warehouse, then an empty
    // string when there are no warehouses.
    val defTo = (data.locationById[ml]?.supplierId
        ?: data.warehouses().firstOrNull().orEmpty())
    st.push("rq")
    // These draft keys are the ones requestFormScreen reads: editId, to, lines and note. showErr
    // starts false.
    st.setD(
        "flow" to "rq",
        "editId" to (editId ?: ""),
        "to" to (existing?.toId ?: defTo),
        "lines" to (existing?.lines?.map { LineDraft(it.productId, it.qty) } ?: emptyList<LineDraft>()),
        "note" to (existing?.note ?: ""),
        "showErr" to false
    )
    // Called only after all draft values are set.
    st.markClean()
}

fun S.requestFormScreen(): Screen {
    val ml = myLoc()
    val editId = ds("editId")
    val from = L(ml)
    val toId = ds("to")
    // The lines are checked with no location argument, and lineItems below gets null where the
    // transfer screen passes a location.
    val ok = linesOk()
    // The title and button text switch on a non-empty editId, so an empty string means a new
    // request.
    return Screen(
        if (editId.isNotEmpty()) "Edit $editId" else "Request Stock",
        "$from → ${L(toId)}",
        foot = Foot(
            FootBtn(
                if (editId.isNotEmpty()) "Save Changes" else "Send Request",
                ifOk(ok, requestFormSubmit(editId, ml)),
                dim = !ok
            ),
            sumK = "Requesting", sum = totDraft(lines()),
            err = if (ok) "" else "Add at least one product with a quantity."
        ),
        body = Body.Blocks(
            listOf(
                B.Fixed("From", from),
                B.Select("Request from", L(toId),
                    "Select warehouse", false,
                    requestFormWarehouse()),
                B.Lines(
                    "Products needed", lineItems("lines", null),
                    requestFormAddLines()
                ),
                B.TextArea(
                    "Note", "Optional", ds("note"),
                    "e.g. Please send before 2pm, morning trip is selling fast.",
                    requestFormSetNote()
                )
            )
        )
    )
}
