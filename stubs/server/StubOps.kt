// Stand-in for the app's server (not part of the app): sync push, applying each op kind the app
// queues, once per client_id, with the stock moves through StockRules.
package com.elvazo.stock.stub

import com.elvazo.stock.api.ApiError
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.CountSubmit
import com.elvazo.stock.api.CustomerReturnCreate
import com.elvazo.stock.api.DeliveryReceive
import com.elvazo.stock.api.ErrorCode
import com.elvazo.stock.api.IssuePending
import com.elvazo.stock.api.IssueReopen
import com.elvazo.stock.api.IssueReport
import com.elvazo.stock.api.IssueResolve
import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.ManufacturerUpsert
import com.elvazo.stock.api.NoticeRead
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.PersonUpsert
import com.elvazo.stock.api.ProductUpsert
import com.elvazo.stock.api.ReceiptCreate
import com.elvazo.stock.api.ReceiptEditCommand
import com.elvazo.stock.api.RecordDelete
import com.elvazo.stock.api.RequestCreate
import com.elvazo.stock.api.RequestDelete
import com.elvazo.stock.api.RequestEdit
import com.elvazo.stock.api.ReturnCreate
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.api.SyncOpResult
import com.elvazo.stock.api.SyncPushResponse
import com.elvazo.stock.api.TransferDispatch
import com.elvazo.stock.api.VehicleUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.CountLine
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.Loc
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Outcome
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ReceiptEdit
import com.elvazo.stock.model.RequestLine
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.Vehicle
import com.elvazo.stock.rules.LineVariance
import com.elvazo.stock.rules.RuleException
import com.elvazo.stock.rules.StockRules
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

/** What an applied op answers: its change seq, the document it made or touched, the issues it raised. */
internal class Applied(val seq: Long, val documentId: String?, val issueIds: List<String> = emptyList())

private val conflicts = setOf(ErrorCode.INSUFFICIENT_STOCK, ErrorCode.INVALID_STATE, ErrorCode.CONFLICT, ErrorCode.DUPLICATE)

internal fun StubCore.push(a: Account, ops: List<SyncOp>) = SyncPushResponse(ops.map { op ->
    results[op.clientId] ?: run {
        // A refused op is not remembered: the app may send it again after the user retries.
        fun refused(code: String, message: String, field: String?) =
            SyncOpResult(op.clientId, if (code in conflicts) "conflict" else "error", error = ApiError(code, message, field))
        try {
            val r = apply(a.staff, op)
            SyncOpResult(op.clientId, "ok", r.seq, r.documentId, r.issueIds).also { results[op.clientId] = it }
        } catch (e: RuleException) {
            refused(e.code, e.message, e.field)
        } catch (e: Fail) {
            refused(e.code, e.message, e.field)
        } catch (e: SerializationException) {
            refused(ErrorCode.VALIDATION, "This change could not be read: ${e.message}", null)
        } catch (e: IllegalArgumentException) {
            refused(ErrorCode.VALIDATION, "This change could not be read: ${e.message}", null)
        }
    }
})

internal inline fun <reified T> body(op: SyncOp): T = apiJson.decodeFromJsonElement(serializer<T>(), op.body)

internal fun ev(role: String, fileId: String?) = fileId?.takeIf { it.isNotBlank() }?.let { Evidence(role, it) }

internal fun StubCore.loc(id: String?, field: String): Location =
    locations[id ?: ""] ?: fail(ErrorCode.VALIDATION, "Choose a known location.", field)

internal fun StubCore.prod(id: String, field: String): Product =
    products[id] ?: fail(ErrorCode.VALIDATION, "Unknown product $id.", field)

/** Cleans a pick-list and checks its products exist. */
internal fun StubCore.lines(ls: List<LineInput>): List<LineInput> =
    StockRules.cleanLines(ls).onEachIndexed { i, l -> prod(l.productId, "lines[$i].product_id") }

internal fun StubCore.checked(moves: List<Movement>) = StockRules.check(book, this, moves)

internal fun total(ls: List<LineInput>) = ls.sumOf { it.qty }

private fun StubCore.apply(me: Staff, op: SyncOp): Applied = when (op.kind) {
    OpKind.RECEIPT_CREATE -> receiptCreate(me, op)
    OpKind.TRANSFER_DISPATCH -> dispatch(me, op)
    OpKind.DELIVERY_RECEIVE -> receive(me, op)
    OpKind.RETURN_CREATE -> returnCreate(me, op)
    OpKind.CUSTOMER_RETURN -> customerReturn(me, op)
    OpKind.COUNT_SUBMIT -> countSubmit(me, op)
    OpKind.RECEIPT_EDIT -> receiptEdit(me, op)
    OpKind.ISSUE_REPORT -> issueReport(me, op)
    OpKind.ISSUE_PENDING -> issuePending(me, op)
    OpKind.ISSUE_RESOLVE -> issueResolve(me, op)
    OpKind.ISSUE_REOPEN -> issueReopen(me, op)
    OpKind.REQUEST_CREATE, OpKind.REQUEST_EDIT, OpKind.REQUEST_DELETE -> request(me, op)
    OpKind.PRODUCT_UPSERT, OpKind.CATEGORY_UPSERT, OpKind.MANUFACTURER_UPSERT, OpKind.LOCATION_UPSERT,
    OpKind.PERSON_UPSERT, OpKind.VEHICLE_UPSERT, OpKind.STAFF_UPSERT, OpKind.RECORD_DELETE -> upsert(me, op)
    OpKind.NOTICE_READ -> noticeRead(me, op)
    OpKind.FINANCE_SUBMIT -> financeSubmit(me, op)
    OpKind.FINANCE_RESOLVE -> financeResolve(me, op)
    OpKind.CREDIT_PAYMENT -> creditPayment(me, op)
    OpKind.SALE_AMOUNT -> saleAmount(me, op)
    else -> fail(ErrorCode.VALIDATION, "This server does not take ${op.kind}.", "kind")
}

// ---- stock in and out ---------------------------------------------------------

private fun StubCore.receiptCreate(me: Staff, op: SyncOp): Applied {
    val b = body<ReceiptCreate>(op)
    val to = loc(b.locationId, "location_id")
    val mf = manufacturers[b.manufacturerId] ?: fail(ErrorCode.VALIDATION, "Choose the manufacturer.", "manufacturer_id")
    val ls = lines(b.lines)
    val moves = StockRules.receipt(to.id, ls)
    checked(moves)
    val s = tick()
    val id = newId(DocType.RECEIPT.prefix)
    docs[id] = Doc(
        id, DocType.RECEIPT, DocStatus.RECEIVED, Loc.MANUFACTURER, to.id, now(), me.name, me.id, s, op.clientId,
        ls.map { DocLine(it.productId, it.qty) }, moves,
        manufacturerId = mf.id, manufacturer = mf.name, reference = b.reference.trim().ifEmpty { null },
        remarks = b.remarks, evidence = listOfNotNull(ev("delivery_note", b.deliveryNotePhoto)),
        history = listOf(event(me, "Received from ${mf.name} · ${total(ls)} units")),
    )
    post(moves)
    return Applied(s, id)
}

private fun StubCore.dispatch(me: Staff, op: SyncOp): Applied {
    val b = body<TransferDispatch>(op)
    val from = loc(b.from, "from")
    val to = loc(b.to, "to")
    if (from.id == to.id) fail(ErrorCode.VALIDATION, "Choose another destination.", "to")
    val ls = lines(b.lines)
    val req = b.requestId?.let { requests[it] ?: fail(ErrorCode.NOT_FOUND, "Request $it not found.", "request_id") }
    val p = b.pickup
    val moves = if (p != null) StockRules.pickup(from.id, to.id, ls) else StockRules.dispatch(from.id, ls)
    checked(moves)
    val s = tick()
    val id = newId(DocType.TRANSFER.prefix)
    val vehicle = vehicles[b.vehicleId]
    val driver = people[b.driverId]
    val type = if (p != null || to.kind == LocationKind.SHOP) DocType.TRANSFER else DocType.WTRANSFER
    docs[id] = Doc(
        id, type, if (p != null) DocStatus.RECEIVED else DocStatus.TRANSIT, from.id, to.id, now(), me.name, me.id, s,
        op.clientId, ls.map { DocLine(it.productId, it.qty) }, moves,
        vehicleId = vehicle?.id, vehicle = vehicle?.name, driverId = driver?.id, driver = driver?.name,
        escorts = b.escortIds.map { people[it]?.name ?: it }, requestId = req?.id,
        customer = p?.customerName, customerPhone = p?.customerPhone, invoice = p?.receipt, pickup = p != null,
        receivedBy = if (p != null) me.name else null, receivedAt = if (p != null) now() else null,
        remarks = b.remarks,
        evidence = listOfNotNull(
            ev("vehicle_photo", b.vehiclePhoto), ev("waybill_photo", b.waybillPhoto),
            ev("receipt_photo", p?.receiptPhoto), ev("goods_photo", p?.goodsPhoto),
        ),
        history = listOf(
            event(me, if (p != null) "Collected at ${from.name} by ${p.customerName} · receipt ${p.receipt}"
            else "Dispatched to ${to.name}" + (vehicle?.let { " · ${it.name}" } ?: "") + (driver?.let { " · ${it.name}" } ?: "")),
        ),
    )
    post(moves)
    if (req != null) requests[req.id] = req.copy(status = RequestStatus.FULFILLED, transferId = id, fulfilledAt = now(), seq = s)
    notify(
        at(to.id), me, if (p != null) "Customer pickup added" else "Delivery on its way",
        "${from.name} sent ${total(ls)} units to ${to.name} ($id).", "txn:$id", "stock", s,
    )
    return Applied(s, id)
}

private fun StubCore.receive(me: Staff, op: SyncOp): Applied {
    val b = body<DeliveryReceive>(op)
    val d = docs[b.documentId] ?: fail(ErrorCode.NOT_FOUND, "${b.documentId} not found.", "document_id")
    if (d.status != DocStatus.TRANSIT) fail(ErrorCode.INVALID_STATE, "${d.id} was already received.")
    val isReturn = d.type == DocType.RETURN
    val r = StockRules.receive(d, b.lines, !isReturn)
    checked(r.movements)
    val quarantined = r.hasVariance || r.hasDamage || (isReturn && d.lines.any { it.condition != Condition.GOOD })
    val s = tick()
    val raised = mutableListOf<Issue>()
    fun raise(kind: IssueKind, v: LineVariance, qty: Long, over: Boolean, condition: Condition) {
        val text = when {
            kind == IssueKind.DELIVERY && over -> "$qty more than sent"
            kind == IssueKind.DELIVERY -> "$qty short on arrival"
            else -> "$qty ${condition.label.lowercase()} on arrival"
        }
        raised += Issue(
            newId(kind.prefix), kind, IssueStatus.OPEN, d.to, d.from, d.to, v.productId, d.id,
            d.waybill, d.vehicle, d.driver, d.escorts, v.sent, v.received, v.damaged, qty, over, condition,
            raisedAt = now(), raisedBy = me.name, reason = b.reason?.label, remark = b.remarks, source = d.type.label,
            evidence = listOfNotNull(ev("offloading_photo", b.offloadingPhoto)),
            history = listOf(event(me, "$text · ${d.id}")), seq = s,
        )
    }
    for (v in r.lines) {
        if (v.short > 0) raise(IssueKind.DELIVERY, v, v.short, false, v.condition)
        if (v.extra > 0) raise(IssueKind.DELIVERY, v, v.extra, true, v.condition)
        if (v.damaged > 0) raise(IssueKind.DAMAGE, v, v.damaged, false, Condition.DAMAGED)
        val landed = minOf(v.received, v.sent)
        if (isReturn && v.condition != Condition.GOOD && landed > 0) {
            raise(if (v.condition == Condition.EXPIRED) IssueKind.EXPIRED else IssueKind.DAMAGE, v, landed, false, v.condition)
        }
    }
    raised.forEach { issues[it.id] = it }
    val byPid = r.lines.associateBy { it.productId }
    val extraLines = r.lines.filter { v -> d.lines.none { it.productId == v.productId } }
        .map { DocLine(it.productId, 0, Condition.GOOD, it.received, it.damaged) }
    docs[d.id] = d.copy(
        status = if (quarantined) DocStatus.QUARANTINED else DocStatus.RECEIVED, seq = s,
        lines = d.lines.map { l -> byPid[l.productId]?.let { l.copy(received = it.received, damaged = it.damaged) } ?: l } + extraLines,
        receivedMovements = r.movements, receivedBy = me.name, receivedAt = now(),
        issueIds = d.issueIds + raised.map { it.id },
        evidence = d.evidence + listOfNotNull(ev("offloading_photo", b.offloadingPhoto)),
        history = d.history + event(me, (if (quarantined) "Received with differences" else "Received in full") +
            (b.reason?.let { " · ${it.label}" } ?: "") + (b.remarks.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")),
    )
    post(r.movements)
    notify(at(d.from), me, "Delivery received", "${location(d.to)} received ${d.id}.", "txn:${d.id}", "stock", s)
    if (raised.isNotEmpty()) {
        notify(
            admins(), me, "Delivery discrepancy", "${location(d.to)} reported ${raised.size} issue(s) on ${d.id}.",
            if (raised.size == 1) "iss:${raised[0].id}" else "issues", "issues", s,
        )
    }
    return Applied(s, d.id, raised.map { it.id })
}

private fun StubCore.returnCreate(me: Staff, op: SyncOp): Applied {
    val b = body<ReturnCreate>(op)
    val from = loc(b.from, "from")
    val to = loc(b.to, "to")
    val ls = lines(b.lines)
    val cond = b.reason.condition
    val moves = StockRules.returnDispatch(from.id, cond, ls)
    checked(moves)
    val s = tick()
    val id = newId(DocType.RETURN.prefix)
    val vehicle = b.vehicleId?.let { vehicles[it] }
    val driver = b.driverId?.let { people[it] }
    docs[id] = Doc(
        id, DocType.RETURN, DocStatus.TRANSIT, from.id, to.id, now(), me.name, me.id, s, op.clientId,
        ls.map { DocLine(it.productId, it.qty, cond) }, moves,
        vehicleId = vehicle?.id, vehicle = vehicle?.name, driverId = driver?.id, driver = driver?.name,
        reason = b.reason.label, expiry = b.expiry.trim().ifEmpty { null }, remarks = b.remarks,
        evidence = listOfNotNull(ev("photo", b.photo)),
        history = listOf(event(me, "Returned to ${to.name} · ${b.reason.label}")),
    )
    post(moves)
    notify(at(to.id), me, "Return on its way", "${from.name} is returning ${total(ls)} units ($id).", "txn:$id", "stock", s)
    return Applied(s, id)
}

private fun StubCore.customerReturn(me: Staff, op: SyncOp): Applied {
    val b = body<CustomerReturnCreate>(op)
    val at = loc(b.locationId, "location_id")
    val ls = lines(b.lines)
    val cond = b.reason.condition
    val moves = StockRules.customerReturn(at.id, cond, ls)
    checked(moves)
    val s = tick()
    val id = newId(DocType.CUSTRET.prefix)
    val raised = if (cond == Condition.GOOD) emptyList() else ls.map { l ->
        Issue(
            newId(if (cond == Condition.EXPIRED) IssueKind.EXPIRED.prefix else IssueKind.DAMAGE.prefix),
            if (cond == Condition.EXPIRED) IssueKind.EXPIRED else IssueKind.DAMAGE, IssueStatus.OPEN, at.id,
            productId = l.productId, sourceDocId = id, qty = l.qty, condition = cond, raisedAt = now(), raisedBy = me.name,
            reason = "Customer return", remark = b.remarks, source = DocType.CUSTRET.label,
            history = listOf(event(me, "${l.qty} ${cond.label.lowercase()} returned by ${b.customerName}")), seq = s,
        )
    }
    raised.forEach { issues[it.id] = it }
    docs[id] = Doc(
        id, DocType.CUSTRET, DocStatus.RECEIVED, Loc.CUSTOMER, at.id, now(), me.name, me.id, s, op.clientId,
        ls.map { DocLine(it.productId, it.qty, cond) }, moves,
        customer = b.customerName, customerPhone = b.customerPhone, invoice = b.originalInvoice.trim().ifEmpty { null },
        reason = b.reason.label, refundIssued = b.refundIssued, remarks = b.remarks, issueIds = raised.map { it.id },
        evidence = listOfNotNull(ev("goods_photo", b.goodsPhoto), ev("refund_invoice_photo", b.refundPhoto)),
        history = listOf(event(me, "Returned by ${b.customerName} · ${b.reason.label}")),
    )
    post(moves)
    if (raised.isNotEmpty()) notify(admins(), me, "Customer return", "${at.name} took back ${cond.label.lowercase()} stock.", "issues", "issues", s)
    return Applied(s, id, raised.map { it.id })
}

// ---- counts and corrections ------------------------------------------------------

private fun StubCore.countSubmit(me: Staff, op: SyncOp): Applied {
    val b = body<CountSubmit>(op)
    val at = loc(b.locationId, "location_id")
    b.lines.forEachIndexed { i, l -> prod(l.productId, "lines[$i].product_id") }
    val r = StockRules.count(at.id, b.lines, { book.total(at.id, it) }, book)
    checked(r.movements)
    val s = tick()
    val id = newId("CNT")
    val raised = mutableListOf<Issue>()
    for (l in r.lines.filter { it.variance != 0L }) {
        raised += Issue(
            newId(IssueKind.COUNT.prefix), IssueKind.COUNT, IssueStatus.OPEN, at.id, productId = l.productId,
            sourceDocId = id, sent = l.expected, received = l.counted, qty = kotlin.math.abs(l.variance),
            over = l.variance > 0, raisedAt = now(), raisedBy = me.name, reason = "Stock count", remark = l.note,
            source = "Stock count", evidence = listOfNotNull(ev("photo", b.photo)),
            history = listOf(event(me, "Expected ${l.expected}, counted ${l.counted}")), seq = s,
        )
    }
    val flagged = r.movements.filter { it.delta > 0 }
    for (m in flagged) {
        val kind = if (m.condition == Condition.EXPIRED) IssueKind.EXPIRED else IssueKind.DAMAGE
        raised += Issue(
            newId(kind.prefix), kind, IssueStatus.OPEN, at.id, productId = m.productId, sourceDocId = id, qty = m.delta,
            condition = m.condition, raisedAt = now(), raisedBy = me.name, reason = "Found in count", source = "Stock count",
            history = listOf(event(me, "${m.delta} ${m.condition.label.lowercase()} recorded · Found in count")), seq = s,
        )
    }
    raised.forEach { issues[it.id] = it }
    if (flagged.isNotEmpty()) {
        val adj = newId(DocType.ADJUSTMENT.prefix)
        docs[adj] = Doc(
            adj, DocType.ADJUSTMENT, DocStatus.COMPLETED, at.id, at.id, now(), me.name, me.id, s, op.clientId,
            flagged.map { DocLine(it.productId, it.delta, it.condition) }, r.movements,
            remarks = "Stock count $id", history = listOf(event(me, "Marked in count $id")),
        )
    }
    counts[id] = StockCount(
        id, at.id, b.countedAt, now(), me.name,
        r.lines.map { CountLine(it.productId, it.expected, it.counted, it.damaged, it.expired, it.note) },
        raised.map { it.id }, s,
    )
    post(r.movements)
    if (raised.isNotEmpty()) notify(admins(), me, "Stock count differences", "${at.name}: ${raised.size} issue(s) to review.", "issues", "issues", s)
    return Applied(s, id, raised.map { it.id })
}

private fun StubCore.receiptEdit(me: Staff, op: SyncOp): Applied {
    val b = body<ReceiptEditCommand>(op)
    val d = docs[b.documentId] ?: fail(ErrorCode.NOT_FOUND, "${b.documentId} not found.", "document_id")
    val (moves, changes) = StockRules.receiptEdit(d, b.lines)
    checked(moves)
    val s = tick()
    val adj = newId(DocType.ADJUSTMENT.prefix)
    docs[adj] = Doc(
        adj, DocType.ADJUSTMENT, DocStatus.COMPLETED, Loc.ADJUSTMENT, d.to, now(), me.name, me.id, s, op.clientId,
        changes.map { DocLine(it.productId, it.to - it.from) }, moves, remarks = b.remarks,
        history = listOf(event(me, "Receipt ${d.id} corrected · ${b.reason.label}")),
    )
    val byPid = changes.associateBy { it.productId }
    docs[d.id] = d.copy(
        seq = s, origLines = d.origLines ?: d.lines,
        lines = d.lines.map { l -> byPid[l.productId]?.let { l.copy(qty = it.to) } ?: l },
        edits = d.edits + ReceiptEdit(now(), me.name, b.reason, b.remarks, changes),
        history = d.history + event(me, "Corrected · ${b.reason.label} · $adj"),
    )
    post(moves)
    return Applied(s, d.id)
}

// ---- issues ----------------------------------------------------------------

private fun StubCore.issue(id: String) = issues[id] ?: fail(ErrorCode.NOT_FOUND, "Issue $id not found.", "issue_id")

private fun StubCore.issueReport(me: Staff, op: SyncOp): Applied {
    val b = body<IssueReport>(op)
    val at = loc(b.locationId, "location_id")
    prod(b.productId, "product_id")
    if (!b.kind.isQuarantine && b.kind != IssueKind.FOUND) fail(ErrorCode.VALIDATION, "Report damaged, expired or untracked stock.", "kind")
    if (b.qty <= 0) fail(ErrorCode.VALIDATION, "Enter a quantity above zero.", "qty")
    val adjusting = b.kind.isQuarantine
    val to = if (b.kind == IssueKind.EXPIRED) Condition.EXPIRED else Condition.DAMAGED
    val moves = if (adjusting) listOf(Movement(at.id, b.productId, Condition.GOOD, -b.qty), Movement(at.id, b.productId, to, b.qty)) else emptyList()
    checked(moves)
    val s = tick()
    val iid = newId(b.kind.prefix)
    val docIds = mutableListOf<String>()
    if (adjusting) {
        val adj = newId(DocType.ADJUSTMENT.prefix)
        docs[adj] = Doc(
            adj, DocType.ADJUSTMENT, DocStatus.COMPLETED, at.id, at.id, now(), me.name, me.id, s, op.clientId,
            listOf(DocLine(b.productId, b.qty, to)), moves, issueId = iid, remarks = b.remarks,
            history = listOf(event(me, "${to.label} stock reported")),
        )
        docIds += adj
    }
    issues[iid] = Issue(
        iid, b.kind, IssueStatus.OPEN, at.id, productId = b.productId, qty = b.qty, over = b.kind == IssueKind.FOUND,
        condition = if (adjusting) to else Condition.GOOD, raisedAt = now(), raisedBy = me.name, reason = "Found in store",
        remark = b.remarks, evidence = listOfNotNull(ev("photo", b.photo)),
        history = listOf(event(me, if (adjusting) "${b.qty} ${to.label.lowercase()} recorded · Found in store" else "${b.qty} untracked units reported")),
        seq = s,
    )
    post(moves)
    notify(admins(), me, "${b.kind.label} reported", "${at.name}: ${b.qty} × ${product(b.productId)}.", "iss:$iid", "issues", s)
    return Applied(s, iid, listOf(iid))
}

private fun StubCore.issuePending(me: Staff, op: SyncOp): Applied {
    val b = body<IssuePending>(op)
    val i = issue(b.issueId)
    if (i.status == IssueStatus.RESOLVED) fail(ErrorCode.INVALID_STATE, "${i.id} is already resolved.")
    val s = tick()
    issues[i.id] = i.copy(status = IssueStatus.PENDING_REPLACEMENT, seq = s, history = i.history + event(me, "Awaiting replacement · ${b.remarks}"))
    return Applied(s, i.id)
}

private fun StubCore.issueResolve(me: Staff, op: SyncOp): Applied {
    val b = body<IssueResolve>(op)
    val i = issue(b.issueId)
    if (i.status == IssueStatus.RESOLVED) fail(ErrorCode.INVALID_STATE, "${i.id} is already resolved.")
    b.locationId?.let { loc(it, "location_id") }
    val plan = StockRules.resolve(i, b.outcome, b.qty, b.locationId, b.condition, book, ::isShop)
    val moves = plan.adjustment + plan.charge + plan.supply
    checked(moves)
    val s = tick()
    val q = b.qty
    val made = mutableListOf<Doc>()
    fun doc(prefix: String, type: DocType, from: String, to: String, lines: List<DocLine>, mv: List<Movement>, f: (Doc) -> Doc = { it }) {
        made += f(Doc(newId(prefix), type, DocStatus.COMPLETED, from, to, now(), me.name, me.id, s, op.clientId, lines, mv,
            issueId = i.id, remarks = b.remarks, evidence = listOfNotNull(ev("photo", b.photo)),
            history = listOf(event(me, "${i.id} · ${b.outcome.label}"))))
    }
    if (plan.adjustment.isNotEmpty()) {
        val adjustAt = plan.adjustment.lastOrNull { it.delta > 0 }?.locationId ?: i.locationId
        doc(if (b.outcome == Outcome.PRODUCT_FOUND) "FD" else DocType.ADJUSTMENT.prefix, DocType.ADJUSTMENT, Loc.ADJUSTMENT, adjustAt,
            plan.adjustment.filter { it.delta > 0 }.map { DocLine(it.productId, it.delta, it.condition) }, plan.adjustment)
    }
    if (plan.charge.isNotEmpty()) {
        val written = b.outcome == Outcome.WRITTEN_OFF
        val who = b.chargedToPersonId?.let { people[it]?.name ?: accounts[it]?.staff?.name } ?: b.chargedToName ?: ""
        val amount = b.amount ?: products[i.productId]?.price?.let { it * q }
        doc(DocType.CHARGE.prefix, DocType.CHARGE, plan.chargeFrom ?: i.locationId, Loc.CUSTOMER,
            listOf(DocLine(i.productId, q, i.condition, amount = amount)), plan.charge) {
            it.copy(saleCategory = b.outcome.getSaleCategory(), amount = amount, chargedTo = if (written) "Company" else who,
                chargedToPersonId = if (written) null else b.chargedToPersonId, chargedToCompany = written)
        }
    }
    if (plan.supply.isNotEmpty()) {
        doc(DocType.PREORDER.prefix, DocType.PREORDER, i.locationId, Loc.CUSTOMER,
            listOf(DocLine(i.productId, -plan.supply.sumOf { it.delta })), plan.supply)
    }
    made.forEach { docs[it.id] = it }
    val raised = mutableListOf<Issue>()
    val damageAt = plan.damageLocation
    if (plan.newDamage > 0 && damageAt != null) {
        raised += Issue(
            newId(IssueKind.DAMAGE.prefix), IssueKind.DAMAGE, IssueStatus.OPEN, damageAt, productId = i.productId,
            qty = plan.newDamage, condition = Condition.DAMAGED, raisedAt = now(), raisedBy = me.name, remark = b.remarks,
            reason = "Found against ${i.id}", history = listOf(event(me, "${plan.newDamage} damaged recorded · Found against ${i.id}")), seq = s,
        )
    }
    raised.forEach { issues[it.id] = it }
    val resolvedQty = i.resolvedQty + q
    val owed = i.owed + plan.owed
    val full = resolvedQty >= i.qty
    val status = if (!full) IssueStatus.OPEN else if (owed > 0) IssueStatus.AWAITING_STOCK else IssueStatus.RESOLVED
    issues[i.id] = i.copy(
        status = status, resolvedQty = resolvedQty, owed = owed,
        outcome = if (full) b.outcome else i.outcome, resolutionNote = if (full) b.remarks else i.resolutionNote,
        resolvedAt = if (status == IssueStatus.RESOLVED) now() else null, resolvedBy = if (full) me.name else null,
        history = i.history + event(me, "$q ${b.outcome.label.lowercase()}"),
        resolutionDocIds = i.resolutionDocIds + made.map { it.id }, seq = s,
    )
    post(plan.adjustment)
    post(plan.charge, DocType.CHARGE)
    post(plan.supply, DocType.PREORDER)
    return Applied(s, i.id, raised.map { it.id })
}

private fun StubCore.issueReopen(me: Staff, op: SyncOp): Applied {
    val b = body<IssueReopen>(op)
    val i = issue(b.issueId)
    val live = i.resolutionDocIds.mapNotNull { docs[it] }.filter { it.status != DocStatus.VOIDED }
    val reversal = StockRules.reverse(live.flatMap { it.movements })
    checked(reversal)
    val s = tick()
    if (reversal.isNotEmpty()) {
        val adj = newId(DocType.ADJUSTMENT.prefix)
        docs[adj] = Doc(
            adj, DocType.ADJUSTMENT, DocStatus.COMPLETED, Loc.ADJUSTMENT,
            reversal.lastOrNull { it.delta > 0 }?.locationId ?: i.locationId, now(), me.name, me.id, s, op.clientId,
            reversal.filter { it.delta > 0 }.map { DocLine(it.productId, it.delta, it.condition) }, reversal,
            issueId = i.id, remarks = b.remarks, history = listOf(event(me, "Reversal of " + live.joinToString { it.id })),
        )
    }
    live.filter { it.type == DocType.CHARGE }.forEach { c ->
        docs[c.id] = c.copy(status = DocStatus.VOIDED, seq = s, history = c.history + event(me, "Voided: ${i.id} reopened"))
    }
    issues[i.id] = i.copy(
        status = IssueStatus.OPEN, resolvedQty = 0, owed = 0, outcome = null, resolutionNote = null, resolvedAt = null,
        resolvedBy = null, resolutionDocIds = emptyList(), seq = s, history = i.history + event(me, "Reopened · ${b.remarks}"),
    )
    post(reversal)
    return Applied(s, i.id)
}

// ---- requests --------------------------------------------------------------

private fun StubCore.request(me: Staff, op: SyncOp): Applied {
    when (op.kind) {
        OpKind.REQUEST_CREATE -> {
            val b = body<RequestCreate>(op)
            val from = loc(b.from, "from")
            val to = loc(b.to, "to")
            val ls = lines(b.lines)
            val s = tick()
            val id = newId("RQ")
            requests[id] = StockRequest(id, from.id, to.id, RequestStatus.OPEN, b.note, now(), me.name,
                ls.map { RequestLine(it.productId, it.qty) }, seq = s)
            notify(at(to.id), me, "Stock request", "${from.name} asks for ${total(ls)} units ($id).", "req:$id", "stock", s)
            return Applied(s, id)
        }
        OpKind.REQUEST_EDIT -> {
            val b = body<RequestEdit>(op)
            val r = requests[b.requestId]?.takeIf { !it.deleted } ?: fail(ErrorCode.NOT_FOUND, "Request ${b.requestId} not found.", "request_id")
            if (r.status != RequestStatus.OPEN) fail(ErrorCode.INVALID_STATE, "This request has already been fulfilled.")
            loc(b.to, "to")
            val ls = lines(b.lines)
            val s = tick()
            requests[r.id] = r.copy(toId = b.to, lines = ls.map { RequestLine(it.productId, it.qty) }, note = b.note, editedAt = now(), seq = s)
            return Applied(s, r.id)
        }
        else -> {
            val b = body<RequestDelete>(op)
            val r = requests[b.requestId] ?: fail(ErrorCode.NOT_FOUND, "Request ${b.requestId} not found.", "request_id")
            if (r.status != RequestStatus.OPEN) fail(ErrorCode.INVALID_STATE, "This request has already been fulfilled.")
            val s = tick()
            requests[r.id] = r.copy(deleted = true, seq = s)
            return Applied(s, r.id)
        }
    }
}

// ---- reference lists -------------------------------------------------------

private fun StubCore.upsert(me: Staff, op: SyncOp): Applied {
    val id: String = when (op.kind) {
        OpKind.PRODUCT_UPSERT -> {
            val b = body<ProductUpsert>(op)
            val cat = categories[b.categoryId] ?: fail(ErrorCode.VALIDATION, "Choose a category.", "category_id")
            if (b.name.isBlank()) fail(ErrorCode.VALIDATION, "Enter a name.", "name")
            val id = b.id ?: ("p-" + hex(8))
            if (b.code.isNotBlank() && products.values.any { it.id != id && it.code.equals(b.code.trim(), true) }) {
                fail(ErrorCode.DUPLICATE, "Another product has the code ${b.code.trim()}.", "code")
            }
            products[id] = Product(id, b.code.trim(), b.name.trim(), cat.id, cat.name, b.unit, b.price, b.active)
            id
        }
        OpKind.CATEGORY_UPSERT -> {
            val b = body<CategoryUpsert>(op)
            val id = b.id ?: ("c-" + hex(8))
            categories[id] = Category(id, b.name.trim(), b.active)
            products.values.filter { it.categoryId == id }.forEach { products[it.id] = it.copy(category = b.name.trim()) }
            id
        }
        OpKind.MANUFACTURER_UPSERT -> {
            val b = body<ManufacturerUpsert>(op)
            val id = b.id ?: ("m-" + hex(8))
            manufacturers[id] = Manufacturer(id, b.name.trim(), b.phone, b.address, b.active)
            id
        }
        OpKind.LOCATION_UPSERT -> {
            val b = body<LocationUpsert>(op)
            val id = b.id ?: ("l-" + hex(8))
            val code = locations[id]?.code ?: newId(if (b.kind == LocationKind.WAREHOUSE) "WH" else if (b.kind == LocationKind.SHOP) "SH" else "LX")
            locations[id] = Location(id, code, b.name.trim(), b.kind, b.address, b.supplierId, b.active)
            id
        }
        OpKind.PERSON_UPSERT -> {
            val b = body<PersonUpsert>(op)
            val id = b.id ?: ("d-" + hex(8))
            people[id] = Person(id, b.name.trim(), b.phone, b.type, b.active)
            id
        }
        OpKind.VEHICLE_UPSERT -> {
            val b = body<VehicleUpsert>(op)
            val id = b.id ?: ("v-" + hex(8))
            vehicles[id] = Vehicle(id, b.name.trim(), b.plate, b.active)
            id
        }
        OpKind.STAFF_UPSERT -> {
            val b = body<StaffUpsert>(op)
            if (me.role != Role.ADMIN) fail(ErrorCode.FORBIDDEN, "Only an admin can change staff.")
            val a = accounts[b.id ?: ""] ?: fail(ErrorCode.NOT_FOUND, "No such staff member.", "id")
            val email = b.email.trim().lowercase()
            if (accounts.values.any { it !== a && it.staff.email == email }) fail(ErrorCode.DUPLICATE, "$email already has an account.", "email")
            a.staff = a.staff.copy(name = b.name.trim(), email = email, phone = b.phone, role = b.role,
                locations = if (b.role == Role.ADMIN) emptyList() else b.locations, active = b.active)
            a.staff.id
        }
        else -> {
            val b = body<RecordDelete>(op)
            when (b.kind) {
                "product" -> products.remove(b.id)
                "category" -> categories.remove(b.id)
                "manufacturer" -> manufacturers.remove(b.id)
                "location" -> locations.remove(b.id)
                "vehicle" -> vehicles.remove(b.id)
                "person" -> people.remove(b.id)
                "staff" -> {
                    if (me.role != Role.ADMIN) fail(ErrorCode.FORBIDDEN, "Only an admin can change staff.")
                    if (b.id == me.id) fail(ErrorCode.VALIDATION, "You can't delete your own account.", "id")
                    accounts.remove(b.id)
                }
                else -> fail(ErrorCode.VALIDATION, "Unknown kind ${b.kind}.", "kind")
            }
            b.id
        }
    }
    return Applied(tick(), id)
}

private fun StubCore.noticeRead(me: Staff, op: SyncOp): Applied {
    val b = body<NoticeRead>(op)
    val s = tick()
    notices.filter { it.userId == me.id && it.notice.id in b.ids && it.notice.readAt == null }
        .forEach { it.notice = it.notice.copy(readAt = now(), seq = s) }
    return Applied(s, null)
}
