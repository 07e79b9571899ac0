package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import java.time.Instant

/**
 * Builds one screen of the transfer wizard from the draft. Steps 0 to 3 have their own branches,
 * and any higher step renders Loading.
 */
fun S.transferScreen(): Screen {
    val loc = myLoc()
    val step = di("step")
    val mode = ds("mode")
    val to = ds("to")
    // A stored pickup flag only counts in shop mode, so a leftover value cannot turn a warehouse
    // transfer into a pickup.
    val pickup = mode == "shop" && db("pickup")
    // A flow that began at step 1 skipped Destination, so progress drops that name and shifts the
    // index down by one: step 2 then marks "Transport", the second name left.
    val inWarehouse = di("firstStep") == 1
    val title = if (pickup) "Customer Pickup" else if (mode == "shop") "Send to Sales Point" else "Send to Warehouse"

    // A pickup has no Loading step because it is finalized from Review.
    val names =
        if (pickup) listOf("Destination", "Products", "Customer", "Review")
        else listOf("Destination", "Products", "Transport", "Review", "Loading")
    val prog = if (inWarehouse) steps(names.drop(1), step - 1) else steps(names, step)

    // Falls back to "the shop" while no destination is chosen, so the pickup text still reads as a
    // sentence.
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
                B.RadioOpt(L(dest), stockLine(dest), to == dest) { st.d = "to" to dest }
            }
            c.add(B.Radio("To", options, showErr && to.isEmpty()))
            // An open request from the chosen shop to this location replaces the usual footer. The
            // request block carries both actions: fill from the request, or continue without it.
            val req = if (mode == "shop" && to.isNotEmpty()) openRequest(to, loc) else null
            if (req != null) {
                val pairs = req.lines.map { it.productId to it.qty }
                c.add(
                    B.Request(
                        "${L(req.fromId)} requested ${tot(pairs)}",
                        "${req.id} · ${Dates.relative(req.createdAt)}",
                        req.lines.map {
                            B.PLine(P(it.productId).name, "${n(it.qty)} ${us(it.productId)}")
                        },
                        {
                            // The request's lines overwrite the draft lines. fromReq and reqId let
                            // the Products step compare what is sent against the request.
                            st.d = "fromReq" to true
                            st.d = "reqId" to req.id
                            st.d = "lines" to req.lines.map { ln -> ln.productId to ln.qty }
                            st.d = "step" to 1
                        },
                        { next(0)() }
                    )
                )
                foot = null
            } else {
                foot = Foot(
                    FootBtn("Choose Products", ifOk(to.isNotEmpty()) { next(0)() }, to.isEmpty()),
                    err = if (showErr && to.isEmpty()) "Choose where the stock is going." else ""
                )
            }
        }
        1 -> {
            // STEP 2 — Products
            val ok = linesOk("lines", loc)
            val over = linesOver("lines", loc)
            if (mode == "shop") {
                c.add(B.Seg(listOf(
                    B.SegItem("Our delivery", !pickup) { st.d = "pickup" to false; vm.clearErr() },
                    B.SegItem("Customer pickup", pickup) { st.d = "pickup" to true; vm.clearErr() }
                ), "How is the stock leaving?"))
                if (pickup) c.add(B.Banner(Tone.info, "user", "The customer collects it here", "They paid at $toName. The stock goes straight into $toName's stock, and $toName's sales upload takes it out."))
            }
            if (db("fromReq")) {
                val req = data.requests.firstOrNull { it.id == ds("reqId") }
                if (req != null) {
                    val reqTot = req.lines.sumOf { it.qty }
                    val sendTot = lines().sumOf { it.qty }
                    // Differs when a requested line is missing or changed, or a product was added that was not requested
                    val diff = !(req.lines.all { ln -> lines().firstOrNull { it.pid == ln.productId }?.qty == ln.qty } && lines().all { l -> req.lines.any { it.productId == l.pid } })
                    // Totals alone can match while lines differ. Requested A 10 and B 5 against
                    // sent A 8 and B 7 shows 15 of 15 but still warns.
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
            c.add(B.Lines("Products to send", lineItems("lines", loc), { openPicker("lines", loc, L(loc)) }))
            val cta = FootBtn(if (pickup) "Add Customer Details" else "Add Transport Details", ifOk(ok, next(step)), !ok)
            val total = totDraft(lines())
            // The over-stock message shows before any failed attempt and takes precedence over the
            // empty-lines message.
            val err = if (over) "Some quantities are more than you have. Reduce them to continue." else if (showErr && !ok) "Add at least one product with a quantity." else ""
            foot = Foot(cta, sub = "Sending", total = total, err = err)
        }
        2 -> {
            // STEP 3 — Transport or customer details
            if (pickup) {
                val fields = listOf("name", "phone", "receipt", "photoRcpt", "photoGoods")
                // All five fields, including both photos, must be non-blank. Remarks stay
                // optional.
                val ok2 = fields.all { ds(it).isNotBlank() }
                c.add(inp("Customer name", "name", "Enter name", KeyboardType.Text))
                c.add(inp("Phone number", "phone", "Enter phone", KeyboardType.Phone))
                c.add(inp("Receipt number", "receipt", "From $toName, e.g. 000231", KeyboardType.Text))
                c.add(photoBlock("Shop receipt", "photoRcpt", "Photo of the receipt from $toName"))
                c.add(photoBlock("Goods collected", "photoGoods", "The products as handed to the customer"))
                c.add(B.TextArea("Remarks", "Optional", ds("remarks"), "Anything to note about the pickup", { draftSet("remarks" to it); vm.clearErr() }))
                foot = Foot(
                    FootBtn("Review Pickup", ifOk(ok2) { next(step)() }, !ok2),
                    err = if (showErr && !ok2) "Fill in the customer details and add both photos." else ""
                )
            } else {
                val v = data.vehicles.firstOrNull { it.id == ds("vehicleId") }
                val d = data.people.firstOrNull { it.id == ds("driverId") }
                val esc = strs("escorts")
                // Only vehicle and driver gate this step. Escorts are optional.
                val ok = v != null && d != null
                c.add(
                    B.Select("Vehicle", v?.name ?: "", "Select vehicle", showErr && v == null, {
                        openPicker2("What should leave the shop on.", data.vehicles.map { Triple(it.id, it.name, "") }, "vehicleId", ds("vehicleId"))
                    })
                )
                c.add(B.Select("Driver", d?.name ?: "", "Select driver", showErr && d == null, {
                    openPicker2("Who will hand over and sign for the delivery.", data.people.map { Triple(it.id, it.name, it.phone) }, "driverId", ds("driverId"))
                }))
                c.add(
                    B.Chips("Escorts", esc.map { id ->
                        val p = data.people.firstOrNull { it.id == id }
                        (p?.name ?: id) to { st.d = "escorts" to (esc - id) }
                    }, "Add Escort", "Optional") {
                        openPicker2("Escorts travelling with the shipment.", data.people.map { Triple(it.id, it.name, it.phone) }, "escorts", multi = esc)
                    }
                )
                c.add(B.TextArea("Remarks", "Optional", ds("remarks"), "Add any special instructions or exceptions", { draftSet("remarks" to it); vm.clearErr() }))
                foot = Foot(
                    FootBtn("Review Transfer", ifOk(ok, next(step)), !ok),
                    err = if (showErr && !ok) "Select a vehicle and driver." else ""
                )
            }
        }
        3 -> {
            // STEP 4 — Review
            if (pickup) {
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
                // Confirm finalizes the pickup directly. Edit returns to Products, not
                // Destination, so the destination is kept.
                foot = Foot(
                    FootBtn("Confirm Pickup", { vm.finalizeTransfer() }),
                    FootBtn("Edit", { st.d = "step" to 1 })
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
                // Confirm Loading only moves on to the Loading step. The transfer is finalized
                // there.
                foot = Foot(
                    FootBtn("Confirm Loading", next(step)),
                    FootBtn("Edit", { st.d = "step" to 1 })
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
            // The waybill photo is optional and is not part of the readiness check.
            c.add(photoBlock("Waybill photo (optional)", "photoWb", "Photo of the signed waybill", true))
            c.add(
                B.Confirm(
                    "I confirm that ${totDraft(lines())} have been loaded into the $vehicleName vehicle.",
                    db("confirm"),
                    showErr && !db("confirm")
                ) { st.d = "confirm" to !db("confirm") }
            )
            // Lists what still blocks dispatch, in the order shown in the message.
            val missing = listOfNotNull(
                if (ds("photoVeh").isEmpty()) "vehicle photo" else null,
                if (!db("confirm")) "confirmation" else null
            )
            // The message appears after a failed attempt, or as soon as only one item is missing.
            // With a photo taken but nothing confirmed, it reads "Still needed: confirmation."
            // With both missing and no attempt yet, it stays empty.
            foot = Foot(
                FootBtn("Confirm & Dispatch", ifOk(ready) { vm.finalizeTransfer() }, !ready),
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
