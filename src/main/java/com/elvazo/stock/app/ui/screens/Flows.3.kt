package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.TransferDispatch
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.LineD
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.rules.StockRules

/**
 * Copies the request lines and keeps its id so dispatch can mark that request fulfilled.
 */
internal fun S.transferScreenLambda4(r: StockRequest) { st.setD("lines" to r.lines.map { LineD(productId = it.productId, qty = it.qty) },
"fromReq" to true,
"reqId" to r.id,
"pickup" to false,
"step" to 1,
"showErr" to false) }

/**
 * Clearing reqId and fromReq keeps a manual transfer from touching any request.
 */
internal fun S.transferScreenLambda5() { st.setD("lines" to emptyList<LineD>(),
"fromReq" to false,
"reqId" to "",
"step" to 1,
"showErr" to false) }

internal fun S.transferScreenLambda6() { st.setD("step" to 1,
"fromReq" to false,
"showErr" to false) }

internal fun S.transferScreenLambda7() { st.setD("pickup" to false) }

/**
 * Pickup drops any request link, so a pickup never fulfils a request.
 */
internal fun S.transferScreenLambda8() { st.setD("pickup" to true, "fromReq" to false, "reqId" to "") }

internal fun S.transferScreenLambda11(id: String) { pickProduct("lines", id) }

/**
 * Blank fields are flagged only after showErr is set.
 */
private fun S.transferScreenInp(label: String, key: String, hint: String, kind: Int) = B.Input(
    label = label, value = ds(key), placeholder = hint,
    onChange = { st.setD(key to it) },
    keyboard = kind, error = showErr && ds(key).isBlank(),
)

internal fun S.transferScreenLambda14(it: String) { st.setD("remarks" to it) }

/**
 * A receipt that was already used blocks moving on and shows the dialog instead.
 */
internal fun S.transferScreenLambda15(step: Int) { val usedReceipt = usedReceipt(ds("receipt"))
        if (usedReceipt != null) usedReceiptDialog(usedReceipt) else next(step)() }

internal fun S.transferScreenLambda18() {
        st.sheet(SheetSpec.Opts("Vehicle", "", data.vehicles.filter { it.active }.map { SheetSpec.Opt(it.id, it.name, it.plate) }, ds("vehicleId")) { id ->
            st.setD("vehicleId" to id); st.sheet(null)
        })
    }

internal fun S.transferScreenLambda19() {
        st.sheet(SheetSpec.Opts("Driver", "", data.drivers().map { SheetSpec.Opt(it.id, it.name, it.phone) }, ds("driverId")) { id ->
            st.setD("driverId" to id); st.sheet(null)
        })
    }

/**
 * Escorts already picked are left out, so the same person cannot be added twice.
 */
internal fun S.transferScreenLambda21(picked: List<String>) {
        st.sheet(SheetSpec.Opts("Add escort", "", data.escorts().filter { !picked.contains(it.id) }.map { SheetSpec.Opt(it.id, it.name, it.phone) }, null) { id ->
            st.setD("escorts" to strs("escorts") + id); st.sheet(null)
        })
    }

internal fun S.transferScreenLambda22(it: String) { st.setD("remarks" to it) }

internal fun S.transferScreenLambda23() { pickup() }

internal fun S.transferScreenLambda24() { st.setD("step" to 1) }

internal fun S.transferScreenLambda29() { st.setD("step" to 1) }

internal fun S.transferScreenLambda31() { st.setD("confirm" to !db("confirm")) }

internal fun S.transferScreenLambda34() { dispatch() }

private fun S.dispatch() {
    val from = myLoc(); val to = ds("to"); val mode = ds("mode")
    val inp = lineInputs()
    // The selected vehicle and driver must exist in data; if either is missing, !! throws before
    // anything is queued.
    val vehicle = data.vehicles.firstOrNull { it.id == ds("vehicleId") }!!
    val driver = data.people.firstOrNull { it.id == ds("driverId") }!!
    val picked = strs("escorts")
    // The request is looked up only when the transfer started from one. An unknown id gives null,
    // so no request is updated.
    val req = if (db("fromReq")) data.requests.firstOrNull { it.id == ds("reqId") } else null
    val txId = java.util.UUID.randomUUID().toString(); val docId = st.tempId("TR")
    val movements = StockRules.dispatch(from, inp)
    // Only "shop" gives TRANSFER; any other mode, including blank, gives WTRANSFER.
    val type = if (mode == "shop") DocType.TRANSFER else DocType.WTRANSFER
    val docLines = inp.map { DocLine(productId = it.productId, qty = it.qty) }
    // Escort names are resolved from live data.
    val built = provisional(docId, type, DocStatus.TRANSIT, from, to, txId, docLines, movements) { b ->
        b.copy(
            vehicleId = vehicle.id, vehicleName = vehicle.name,
            driverId = driver.id, driverName = driver.name,
            escorts = picked.mapNotNull { id -> data.people.firstOrNull { pp -> pp.id == id }?.name },
            requestId = req?.id, remarks = ds("remarks").trim(),
            evidence = listOfNotNull(Evidence("vehicle_photo", ds("photoVeh")),
                ds("photoWb").ifEmpty { null }?.let { Evidence("waybill_photo", it) }),
            history = listOf(event("Created by ${me?.name}"),
                event("Loaded & dispatched · ${vehicle.name} vehicle · ${driver.name}")))
    }
    // The request is marked FULFILLED whenever one is linked, even when fewer units are sent than
    // requested. The waybill photo is optional, so an empty value goes out as null.
    st.enqueue("transfer.dispatch", apiJson.encodeToJsonElement(TransferDispatch.serializer(),
        TransferDispatch(from, to, req?.id, inp, vehicle.id, driver.id, picked,
            ds("photoVeh"), ds("photoWb").ifEmpty { null }, ds("remarks").trim())),
        Effects(movements, listOf(built),
            listOfNotNull(req?.copy(status = RequestStatus.FULFILLED, lastDocId = docId,
                updatedAt = java.time.Instant.now().toString()))),
        "Transfer to ${L(to)}", docId, txId)
    val total = totDraft(lines())
    val reqPart = req?.let {
        // Full when the totals match and every requested product is sent in its requested quantity.
        val full = it.lines.sumOf { l -> l.qty } == inp.sumOf { i -> i.qty } &&
            it.lines.all { l -> inp.firstOrNull { i -> i.productId == l.productId }?.qty == l.qty }
        // Example: requested 10 of A and 5 of B. Sending 10 A and 5 B shows "Full quantity";
        // sending 10 A and 4 B shows "Sent 14 of 15".
        B.KvRow("Request ${it.id}", if (full) "Full quantity" else "Sent ${n(inp.sumOf { i -> i.qty })} of ${n(it.lines.sumOf { l -> l.qty })}")
    }
    st.done(Done(
        "truck", Tone.info, "In Transit", "${L(to)} can now check this delivery when it arrives.",
        docId, txId,
        listOfNotNull(B.KvRow("Movement", "${L(from)} → ${L(to)}"), B.KvRow("Vehicle", vehicle.name),
            B.KvRow("Driver", driver.name), reqPart),
        listOf(B.Effect(L(from), "−$total", C.err), B.Effect("In Transit", "+$total", C.info))))
}
