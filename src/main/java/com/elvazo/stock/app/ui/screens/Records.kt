package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.SaleAmountSet
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.HistoryEvent

/**
 * Roles missing from this map are shown by their raw role string.
 */
private val evidenceLabels = mapOf(
    "delivery_note" to "Delivery note", "vehicle_photo" to "Loaded vehicle",
    "waybill_photo" to "Waybill photo",
    "invoice_photo" to "Invoice", "products_photo" to "Released products", "goods_photo" to "Returned goods",
    "refund_invoice_photo" to "Refund invoice", "damage_photo" to "Damage photo",
    "offloading_photo" to "Offloading photo",
    "count_photo" to "Count photo", "photo" to "Photo",
)

/**
 * Returns null for no evidence, so listOfNotNull drops the block entirely.
 */
fun S.evidenceThumbs(ev: List<Evidence>, label: String = "Evidence"): B.Thumbs? =
    if (ev.isEmpty()) null
    else B.Thumbs(label, ev.map { B.Thumb(evidenceLabels[it.role] ?: it.role, it.fileId) })

fun S.txnScreen(): Screen {
    val id = top.arg("id") ?: ""
    // An unknown id may be a record that has not arrived from the server yet.
    val t = data.docById[id] ?: return Screen(id, body = Body.Blocks(listOf(B.Empty("file", "Record not found", "It may still be syncing."))))
    val offline = t.id in data.pendingIds
    // Only a non-admin at the destination location checks a delivery in. Records still waiting to
    // sync cannot be received.
    val needsReceive = !offline && t.status == DocStatus.TRANSIT && t.to == myLoc() && !isAdmin()
    val isReceipt = t.type == DocType.RECEIPT
    val canEditReceipt = isReceipt && isAdmin() && !offline
    val canSetAmount = isAdmin() && t.type.isSale() && t.status != DocStatus.VOIDED && !offline

    // A request matches when this record names it, or when the request names this record as its
    // transfer.
    val req = data.requests.firstOrNull { it.id == t.requestId || it.transferId == t.id }
    val blocks = listOfNotNull<B>(
        if (offline) B.Banner(Tone.neutral, "cloudOff", "Waiting to sync", "Saved on this phone. It gets its number when it reaches the server.") else null,
        B.Status(typeLabel(t), Dates.relative(t.createdAt), statusPill(t)),
        B.Move(fromName(t), toName(t), totDoc(t.lines),
            if (t.pickup) "Collected by ${t.customer}" else if (t.type == DocType.CUSTOMER || t.type == DocType.CUSTRET) t.customer ?: "" else ""),
        // Prefer the comparison with the linked request; otherwise list the moved products.
        req?.let { requestCompare(this, it) } ?: B.PLines("Products",
            t.lines.map { l ->
                val rcv = l.received?.takeIf { it != l.qty }?.let { " · received ${n(it)}" } ?: ""
                // The received quantity appears only when it differs from the sent quantity. The
                // condition pill appears only for non-GOOD lines.
                B.PLine(P(l.productId).name, "${n(l.qty)} ${us(l.productId)}$rcv",
                    l.condition?.takeIf { it != Condition.GOOD }?.let { condPill(it) })
            }, totDoc(t.lines)),
        B.Kv(listOfNotNull(
            B.KvRow("Waybill", t.waybill ?: "", mono = true),
            B.KvRow("Reference", t.reference ?: "", mono = true),
            B.KvRow("Vehicle", t.vehicle ?: ""),
            B.KvRow("Driver", t.driver ?: ""),
            B.KvRow("Escorts", t.escorts.joinToString(" · ")),
            B.KvRow("Request", req?.id ?: "", mono = true),
            B.KvRow("Customer", t.customer ?: ""),
            B.KvRow("Phone", t.customerPhone ?: ""),
            B.KvRow("Refund issued", t.refundIssued?.let { if (it) "Yes" else "No" } ?: ""),
            B.KvRow(if (t.pickup) "Shop receipt" else "Invoice", t.invoice ?: "", mono = true),
            B.KvRow("Reason", t.reason ?: ""),
            B.KvRow("Expiry date", t.expiry ?: ""),
            B.KvRow("Sale category", t.saleCategory?.label ?: ""),
            B.KvRow("Charged to", if (t.type == DocType.CHARGE) (t.chargedTo ?: "") else ""),
            if (t.type.isSale()) B.KvRow("Amount", t.amount?.let { Fmt.naira(it) } ?: "No amount") else null,
            B.KvRow("Handled by", t.createdBy),
            B.KvRow("Received by", t.receivedBy ?: ""),
        )),
        // Link to the sales upload this record came from.
        t.uploadId?.let { uid -> B.Menu(listOf(
            MenuItem("file", "Sales upload $uid", "Original file and review record",
                C.brand50, C.brandInk) { st.push("upd", "id" to uid) },
        )) },
        // Issues raised against this record.
        (listOfNotNull(t.issueId) + t.issueIds).takeIf { it.isNotEmpty() }?.let { im ->
            B.Menu(im.map { iid ->
                val i = data.issueById[iid]
                // The issue may not be loaded yet. It still gets a generic subtitle and opens by
                // id.
                MenuItem("flag", "Issue $iid",
                    i?.let { "${it.kind.label} · ${issueStatusPill(it).label}" } ?: "Open the issue record",
                    C.warnBg, C.warn) { st.push("iss", "id" to iid) }
            })
        },
        t.remarks.takeIf { it.isNotBlank() }?.let { B.Text("Remarks", it) },
        evidenceThumbs(t.evidence),
        B.Timeline(if (isReceipt) "Audit trail" +
            (if (t.edits.isEmpty()) "" else " · ${t.edits.size} ${if (t.edits.size == 1) "edit" else "edits"}") else "History",
            t.history.map { h: HistoryEvent -> B.TimelineItem(h.text, Dates.relative(h.at)) } +
            // A transfer still in transit ends with the pending receipt step.
            (if (!isReceipt && t.status == DocStatus.TRANSIT) listOf(B.TimelineItem(
                "Awaiting receipt at ${L(t.to)}", "Not yet checked", false)) else emptyList())),
    )
    // At most one footer action, in priority order.
    val footer = when {
        // Receiving takes priority. Admins never reach this branch, so for them the receipt edit
        // or the amount button applies.
        needsReceive -> Foot(FootBtn("Check Delivery") { startReceiving(this, t.id) })
        canEditReceipt -> Foot(FootBtn("Edit Receipt") { startReceiptEdit(t) })
        // Only shown for sales that are not voided and have already synced.
        canSetAmount -> Foot(FootBtn(if (t.amount == null) "Add Amount" else "Change Amount") { amountSheet(t) })
        else -> null
    }
    return Screen(t.id, typeLabel(t), footer = footer,
        body = Body.Blocks(blocks), load = readOnOpen(this, "txn:${t.id}"))
}

/**
 * The field is prefilled with the stored amount divided by 100, so a stored 4800000 shows as
 * 48000. Blank input is allowed and clears the amount; any other text must parse or the sheet
 * shows "Enter a number.". The edited document is applied locally through Effects while the
 * "sale.amount" request waits in the queue.
 */
private fun S.amountSheet(t: Doc) = st.sheet(SheetSpec.Text("Sale amount",
    "${t.id} · ${t.saleCategory?.label ?: ""}", "Amount (₦)", t.amount?.let { "${it / 100}" } ?: "",
    "e.g. 48000", keyboard = KeyboardType.Number,
    validate = { v -> if (v.isNotBlank() && Fmt.parseNaira(v) == null) "Enter a number." else "" },
    confirm = "Save Amount", confirmEnabled = null, onSend = { v ->
        val amount = if (v.isBlank()) null else Fmt.parseNaira(v)
        val body = SaleAmountSet(t.id, amount)
        st.enqueue("sale.amount",
            apiJson.encodeToJsonElement(SaleAmountSet.serializer(), body),
            Effects(updateDocs = listOf(t.copy(amount = amount))), "Amount for ${t.id}")
        st.sheet(null)
        st.toast(if (amount == null) "Amount cleared" else "Amount set to ${Fmt.naira(amount)}")
    }))
