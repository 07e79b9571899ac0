package com.elvazo.stock.app.ui.screens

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
import com.elvazo.stock.app.ui.LineD
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.StockRequest

fun S.requestsScreen(): Screen {
    val ml = myLoc()
    // Non-admins see only requests sent from their own location; admins see every request.
    val reqs = data.requests.filter { it.fromId == ml || isAdmin() }
    val open = reqs.filter { it.status == RequestStatus.OPEN }
    // Every status other than OPEN is grouped under "Fulfilled".
    val fulfilled = reqs.filter { it.status != RequestStatus.OPEN }
    return Screen(
        "Stock Requests",
        L(ml),
        foot = if (isShop()) Foot(FootBtn("New Request", { startRequest(null) })) else null,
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
                    // The heading carries the count, e.g. 3 open requests give "Awaiting warehouse
                    // · 3".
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
    // distinct() keeps first occurrences, so request products come first and products found only
    // on the transfer follow.
    val productIds = (r.lines.map { it.productId } + doc.lines.map { it.productId }).distinct()
    val rows = productIds.map { pid ->
        val ordered = r.lines.filter { it.productId == pid }.sumOf { it.qty }
        val sent = doc.lines.filter { it.productId == pid }.sumOf { it.qty }
        B.CmpRow(
            label = P(pid).name,
            a = n(ordered),
            b = n(sent),
            diff = if (sent == ordered) "Match" else sn(sent - ordered),
            diffColor = if (sent == ordered) C.ok else C.err
        )
    }
    // The totals are taken over all lines, so the Total row can show "Match" while single rows
    // differ, e.g. one product 2 short and another 2 over.
    val totalOrdered = r.lines.sumOf { it.qty }
    val totalSent = doc.lines.sumOf { it.qty }
    return B.Cmp(
        headers = listOf("Req.", "Sent", "Diff"),
        rows = rows + B.CmpRow(
            label = "Total",
            a = n(totalOrdered),
            b = n(totalSent),
            diff = if (totalSent == totalOrdered) "Match" else sn(totalSent - totalOrdered),
            diffColor = if (totalSent == totalOrdered) C.ok else C.err
        )
    )
}

fun S.requestDetailScreen(): Screen {
    // A missing "id" arg matches no request and leads to the not-found screen with an empty title.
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
    // Only the warehouse the request is addressed to can fulfil it, and only while the request is
    // open.
    val canFulfil = isWh() && open && r.toId == myLoc()
    // This excludes canFulfil through the myLoc() check. It offers a switch when the user manages
    // the target warehouse but is working at a different one.
    val canSwitch = isWh() && open && r.toId in st.myWarehouses() && r.toId != myLoc()
    return Screen(
        r.id,
        "Stock request",
        foot = when {
            // The branches are checked in order, so a shop user gets Edit and Delete even if the
            // warehouse checks would also pass.
            open && isShop() -> Foot(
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
                    "Stock request", subtitle = Dates.relative(r.createdAt),
                    status = if (open) Pill("Awaiting warehouse", Tone.info)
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
                    // The link to the transfer appears only once the request has a transferId.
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
 * Only ops still marked "pending" are matched, and the lookup is by tempId.
 */
private fun S.pendingOpFor(tempId: String): PendingOp? =
    data.ops.firstOrNull { it.tempId == tempId && it.status == "pending" }

private fun S.deleteRequest(r: StockRequest) {
    // The request id is looked up as a queued op's tempId. A match means the request is still
    // waiting in the queue.
    val existing = pendingOpFor(r.id)
    if (existing != null) {
        // Still pending in the queue: drop the op instead of queueing a delete.
        st.c.repo.removeOp(existing.clientId)
    } else {
        st.enqueue(
            "request.delete",
            apiJson.encodeToJsonElement(RequestDelete.serializer(), RequestDelete(r.id)),
            Effects(deletes = listOf(r.id)),
            label = "Delete ${r.id}"
        )
    }
    // The detail screen is popped in both branches, because the request is treated as gone.
    st.pop()
    st.toast("${r.id} deleted")
}

fun S.startRequest(editId: String?) {
    val existing = editId?.let { id -> data.requests.firstOrNull { it.id == id } }
    val ml = myLoc()
    // The target defaults to this location's supplier, then to the first warehouse, then to an
    // empty id.
    val defTo = (data.locationById[ml]?.supplierId
        ?: data.warehouses().firstOrNull().orEmpty())
    st.push("rq")
    st.setD(
        "flow" to "rq",
        "editId" to (editId ?: ""),
        "to" to (existing?.toId ?: defTo),
        "lines" to (existing?.lines?.map { LineD(it.productId, it.qty) } ?: emptyList<LineD>()),
        "note" to (existing?.note ?: ""),
        "showErr" to false
    )
    // The seeded values become the clean state, so opening the form alone does not count as an
    // edit.
    st.markClean()
}

fun S.requestFormScreen(): Screen {
    val ml = myLoc()
    val editId = ds("editId")
    val from = L(ml)
    val toId = ds("to")
    // One check both disables the submit button and shows the footer error.
    val ok = linesOk()
    return Screen(
        if (editId.isNotEmpty()) "Edit $editId" else "Request Stock",
        "$from → ${L(toId)}",
        foot = Foot(
            FootBtn(
                if (editId.isNotEmpty()) "Save Changes" else "Send Request",
                ifOk(ok) {
                    st.markDirty()
                    st.toast(if (editId.isNotEmpty()) "Request updated" else "Request sent")
                    // replace is used rather than push, so going back does not return to the
                    // submitted form.
                    st.replace("stockRequests")
                },
                disabled = !ok
            ),
            note = "Requesting", amount = totDraft(lines()),
            error = if (ok) "" else "Add at least one product with a quantity."
        ),
        body = Body.Blocks(
            listOf(
                B.Fixed("From", from),
                B.Select("Request from", L(toId),
                    "Select warehouse", false,
                    { st.pickLocation("Request from", "rq", "whs", "to") }),
                B.Lines(
                    "Products needed", lineItems("lines", null),
                    { st.addLine("lines") }
                ),
                B.TextArea(
                    "Note", "Optional", ds("note"),
                    "e.g. Please send before 2pm, morning trip is selling fast.",
                    { upd("note", it) }
                )
            )
        )
    )
}
