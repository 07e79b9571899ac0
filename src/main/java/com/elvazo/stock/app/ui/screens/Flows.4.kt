package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.CustomerPickup
import com.elvazo.stock.api.TransferDispatch
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.rules.StockRules
import java.time.Instant
import java.util.UUID

private fun S.pickup() {
    val from = myLoc(); val to = ds("to"); val lines = lineInputs()
    val name = ds("name").trim(); val phone = ds("phone").trim(); val rcpt = ds("receipt").trim()
    // One clientId is stored in the provisional doc, the queued request and the Done screen, so
    // all three refer to the same submission.
    val clientId = UUID.randomUUID().toString(); val tmp = st.tempId("TR")
    // Moves are computed once and shared by the provisional doc and the queued Effects, so the
    // shown document and local stock always agree.
    val docMoves = StockRules.pickup(from, to, lines)
    // The pickup is recorded as RECEIVED straight away, with no TRANSIT step, because the goods go
    // directly to the customer.
    val doc = provisional(tmp, DocType.TRANSFER, DocStatus.RECEIVED, from, to, clientId,
        lines.map { DocLine(it.productId, it.qty) }, docMoves,
        { it.copy(
            customer = name, customerPhone = phone, invoice = rcpt, pickup = true,
            pickupAt = Instant.now().toString(),
            txnRemarks = ds("remarks").trim(),
            evidence = listOf(Evidence("receipt_photo", ds("photoRcpt")), Evidence("goods_photo", ds("photoGoods"))),
            history = listOf(event("Collected at ${L(from)} by $name · receipt $rcpt · added to ${L(to)}'s stock")),
        ) })
    val input = TransferDispatch(from, to,
        lines = lines, remarks = ds("remarks").trim(),
        customerPickup = CustomerPickup(name, phone, rcpt, photoRcpt = ds("photoRcpt"), photoGoods = ds("photoGoods")))
    // The temp id stands in for the document until the queued dispatch is sent.
    st.enqueue("transfer.dispatch", apiJson.encodeToJsonElement(TransferDispatch.serializer(), input),
        Effects(movements = docMoves, upsert = listOf(doc)),
        "Customer pickup for ${L(to)}", tmp, clientId)
    val total = totDraft(this.lines())
    st.done(Done("check", Tone.ok, "Added to ${L(to)}",
        "$name collected $total. They count as ${L(to)}'s stock until its sales upload takes them out.",
        tmp, clientId,
        summary = listOf(B.KvRow("Movement", "${L(from)} → ${L(to)}"), B.KvRow("Customer", name), B.KvRow("Shop receipt", rcpt, mono = true)),
        effect = listOf(B.Effect(L(from), "−$total", C.err),
            B.Effect(L(to), "+$total", C.ok))))
}

/** Finds a live customer pickup that already used this receipt number. */
private fun S.usedReceipt(receipt: String): Doc? =
    data.docs.firstOrNull { it.pickup && it.status != DocStatus.VOIDED &&
        it.invoice?.equals(receipt.trim(), true) == true }

private fun S.usedReceiptDialog(d: Doc) {
    val tone = Tone.warn
    val day = Dates.relativeDay(d.createdAt)
    // "Today" reads as "collected today", while any other day reads as "collected on <day>".
    val doneLabel = if (day == "Today" || day == "Yesterday") day.lowercase() else "on $day"
    val receiptNo = d.invoice
    st.dialog(DialogModel("alert", tone,
        "This receipt was already used",
        "$receiptNo was collected $doneLabel as ${d.id} by ${d.customer}. Check the receipt number before releasing stock again.",
        listOf(
            DialogAction("Check Receipt Number", "p") { st.dialog(null) },
            DialogAction("View ${d.id}", "s") { st.push("txn", "id" to d.id) },
        )))
}

fun S.receiveChooserScreen(): Screen {
    val me = myLoc(); val inc = data.docs.filter { it.to == me && it.status == DocStatus.TRANSIT }
    // When exactly one delivery is in transit, tapping opens it directly instead of the incoming
    // list.
    val lines = listOf(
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
    return Screen("Receive Delivery", "Into ${L(me)}", body = Body.Blocks(lines))
}

fun S.startCustomerReturn() {
    // The back stack is home → rcvsel → cr, so going back from the return flow lands on the source
    // chooser.
    st.startFlow(listOf(Route("home"), Route("rcvsel"), Route("cr")),
        mapOf("flow" to "cr", "step" to 0))
}
