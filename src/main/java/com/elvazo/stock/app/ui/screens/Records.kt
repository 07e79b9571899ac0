/*
 * Builds the Compose screen models for a stock record's detail view, the sale amount sheet, the
 * admin receipt correction, the result screen shown after an action, the staff and admin More
 * menus, help, sync status, password change and the master-record lists. Each screen function
 * reads the synced `data`, the navigation stack `top`/`ui.stack` and the draft or view maps (`ds`,
 * `vs`, `ui.d`), and turns them into `B` blocks with a `Foot`. User input goes back through
 * `st.setD`/`st.setV`, which causes the screen to be built again from the new values. Changes are
 * saved by `st.enqueue` with an operation kind, a JSON body and `Effects`, and the effects apply
 * the edited docs on the phone before the server answers. A receipt correction needs
 * `startReceiptEdit` to seed the draft before `receiptEditScreen` reads it, and then hands its
 * result to `doneScreen` through `st.done`.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.ReceiptEditCommand
import com.elvazo.stock.api.SaleAmountSet
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.core.Notices
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.HistoryEvent
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.ReceiptEdit
import com.elvazo.stock.model.ReceiptEditReason
import com.elvazo.stock.model.Role
import com.elvazo.stock.rules.StockRules
import java.time.Instant

/**
 * Maps an evidence role to the caption shown under its thumbnail. Any role that is not listed here
 * is shown as its raw role string by `evidenceThumbs`.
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
 * Returns null for an empty list, so a caller building blocks with `listOfNotNull` leaves the
 * whole thumbnail block out instead of showing an empty gallery.
 */
fun S.evidenceThumbs(ev: List<Evidence>, label: String = "Evidence"): B.Thumbs? =
    if (ev.isEmpty()) null
    else B.Thumbs(label, ev.map { B.Thumb(evidenceLabels[it.role] ?: it.role, it.fileId) })

/**
 * Detail screen for a single doc, looked up by the `id` route argument. It picks at most one
 * footer action from the viewer's role, the doc's type and status, and whether the doc is still
 * waiting in the sync queue.
 */
fun S.txnScreen(): Screen {
    // A missing route argument becomes an empty string, so it goes through the same lookup and
    // ends on the not-found screen when no doc matches.
    val id = top.arg("id") ?: ""
    // The record may exist only on another phone or still be on its way from the server, so the
    // empty state asks the user to wait instead of calling it an error.
    val t = data.docById[id] ?: return Screen(id, body = Body.Blocks(listOf(B.Empty("file", "Record not found", "It may still be syncing."))))
    // A doc that is still in the pending queue has no server number yet, so every action that
    // edits it is turned off below.
    val offline = t.id in data.pendingIds
    // Check Delivery is offered only on a transfer in transit that is addressed to this user's
    // location, and only to a non-admin user.
    val needsReceive = !offline && t.status == DocStatus.TRANSIT && t.to == myLoc() && !isAdmin()
    val isReceipt = t.type == DocType.RECEIPT
    // Receipt corrections are limited to admins and to receipts that have already synced.
    val canEditReceipt = isReceipt && isAdmin() && !offline
    // Sale amounts can be set on any sale that is not voided, but not while the sale is still
    // pending sync.
    val canSetAmount = isAdmin && t.type.isSale && t.status != DocStatus.VOIDED && !offline

    // A request is linked either through the doc's `requestId` or through the request's own
    // `transferId`, whichever matches first.
    val req = data.requests.firstOrNull { it.id == t.requestId || it.transferId == t.id }
    val blocks = listOfNotNull<B>(
        if (offline) B.Banner(Tone.neutral, "cloudOff", "Waiting to sync", "Saved on this phone. It gets its number when it reaches the server.") else null,
        B.Status(typeLabel(t), Dates.relative(t.createdAt), statusPill(t)),
        B.Move(fromName(t), toName(t), totDoc(t.lines),
            if (t.pickup) "Collected by ${t.customer}" else if (t.type == DocType.CUSTOMER || t.type == DocType.CUSTRET) t.customer ?: "" else ""),
        // Prefer the comparison with the linked request; otherwise list the moved products.
        req?.let { requestCompare(it) } ?: B.PLines("Products",
            t.lines.map { l ->
                val rcv = l.received?.takeIf { it != l.qty }?.let { " · received ${n(it)}" } ?: ""
                // The received quantity is added only when it differs from the sent quantity. For
                // example, qty 500 with received 480 shows "500 <units> · received 480". Only a
                // condition other than GOOD adds a pill.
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
            if (t.type.isSale) B.KvRow("Amount", t.amount?.let { Fmt.naira(it) } ?: "No amount") else null,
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
                // If the issue is not in the local index yet, the row still opens the issue
                // screen, with a generic subtitle instead of kind and status.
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
        // Checked first, so a user who must check a delivery sees that action even when another
        // case would also match.
        needsReceive -> Foot(FootBtn("Check Delivery", { startReceiving(t.id) }))
        // Reached only when no delivery check is due. `needsReceive` excludes admins, so an admin
        // viewing a receipt gets Edit Receipt here.
        canEditReceipt -> Foot(FootBtn("Edit Receipt", { startReceiptEdit(t) }))
        // The label follows the stored amount. A null amount shows "Add Amount"; any stored amount
        // shows "Change Amount".
        canSetAmount -> Foot(FootBtn(if (t.amount == null) "Add Amount" else "Change Amount", { amountSheet(t) }))
        else -> null
    }
    // The load key is built from the doc id, so each record has its own read-on-open key.
    return Screen(t.id, typeLabel(t), foot = footer,
        body = Body.Blocks(blocks), load = readOnOpen("txn:${t.id}"))
}

/**
 * The field is prefilled with the stored amount in naira, so a stored 4800000 shows as 48000 and
 * 4800050 as 48000.5. Blank input is allowed and clears the amount; any other text must parse or
 * the sheet shows "Enter a number.". The edited document is applied locally through Effects while
 * the "sale.amount" request waits in the queue.
 */
private fun S.amountSheet(t: Doc) = st.sheet(SheetSpec.Text("Sale amount",
    "${t.id} · ${t.saleCategory?.label ?: ""}", "Amount (₦)", t.amount?.let { Fmt.nairaField(it) } ?: "",
    "e.g. 48000", keyboard = KeyboardType.Number,
    validate = { v -> if (v.isNotBlank() && Fmt.parseNaira(v) == null) "Enter a number." else null },
    saveLabel = "Save Amount", onSave = { v ->
        val amount = if (v.isBlank()) null else Fmt.parseNaira(v)
        val body = SaleAmountSet(t.id, amount)
        st.enqueue(OpKind.SALE_AMOUNT,
            apiJson.encodeToJsonElement(SaleAmountSet.serializer(), body),
            Effects(docs = listOf(t.copy(amount = amount))), "Amount for ${t.id}")
        st.sheet(null)
        st.toast(if (amount == null) "Amount cleared" else "Amount set to ${Fmt.naira(amount)}")
    }))

/** Opens the receipt correction for [t], starting from its recorded quantities. */
private fun S.startReceiptEdit(t: Doc) = with(st) {
    // Pushes the edit route first, then fills the draft that `receiptEditScreen` reads through
    // `ds("txId")` and `ui.d["qty"]`.
    push("rce", "id" to t.id)
    // The qty map starts from the recorded line quantities, so an untouched line gives no change.
    // If two lines share a product id, `associate` keeps the later line's quantity.
    setD("flow" to "rce", "txId" to t.id, "qty" to t.lines.associate { it.productId to it.qty }, "reason" to "", "remarks" to "", "showErr" to false)
    markClean()
}

/** Receipt edit — admin correction */
fun S.receiptEditScreen(): Screen {
    // The doc id comes from the draft that `startReceiptEdit` wrote. Without a matching doc the
    // screen is blank and has no actions.
    val t = data.docById[ds("txId")] ?: return Screen("Edit Receipt", body = Body.Blocks(emptyList()))
    @Suppress("UNCHECKED_CAST")
    val qty = ui.d["qty"] as? Map<String, Long> ?: emptyMap()
    val dest = t.to
    val changes = t.lines.mapNotNull { l ->
        val after = qty[l.productId] ?: l.qty
        // Each change is (productId, recorded, new). A line kept at 500 is skipped; a line set
        // from 500 to 480 gives (id, 500, 480).
        if (after != l.qty) Triple(l.productId, l.qty, after) else null
    }
    // Finds the first change that would push stock at the destination below zero. For example,
    // with 30 in stock, lowering 500 to 460 gives a delta of -40 and a result of -10, so saving is
    // blocked.
    val negative = changes.firstOrNull { data.qty(dest, it.first) + (it.third - it.second) < 0 }
    // The reason is stored as the enum name. A blank or unknown name gives null, which keeps `ok`
    // false.
    val reason = ReceiptEditReason.entries.firstOrNull { it.name == ds("reason") }
    val remarks = ds("remarks").trim()
    // Saving needs at least one changed quantity, a reason, non-blank remarks and no change that
    // would go below zero.
    val ok = changes.isNotEmpty() && reason != null && remarks.isNotBlank() && negative == null

    // Runs only from the confirmation dialog, which the Save Correction button opens through
    // `ifOk(ok)`. It builds the corrected receipt, an adjustment doc and the server command from
    // the same inputs.
    fun save() {
        // Depends on `reason` being non-null, which `ok` requires before the dialog can be opened.
        val r = reason!!
        // Every line is sent, including unchanged ones at their recorded quantity, so the command
        // describes the whole receipt.
        val inputs = t.lines.map { LineInput(it.productId, qty[it.productId] ?: it.qty) }
        // `StockRules` works out the stock movements and the per-line from/to diffs. The local
        // adjustment doc and the audit entry are both built from these results.
        val (movements, lineDiffs) = StockRules.receiptEdit(t, inputs)
        // The adjustment's lines carry the signed difference, so 500 corrected to 480 becomes a
        // line of -20 at the destination. Its `reference` points back to the receipt.
        val adjustment = Doc(
            id = st.tempId("ADJ"), type = DocType.ADJUSTMENT, status = DocStatus.COMPLETED, from = "ADJ",
            to = dest, createdAt = Instant.now().toString(), createdBy = me?.name ?: "",
            lines = lineDiffs.map { DocLine(it.productId, it.to - it.from) },
            movements = movements, reference = t.id, reason = "Receipt ${t.id} corrected · ${r.label}"
        )
        // `origLines` is set only on the first correction, so the lines as first recorded are kept
        // however many edits follow.
        val next = t.copy(
            origLines = t.origLines ?: t.lines,
            lines = t.lines.map { it.copy(qty = qty[it.productId] ?: it.qty) },
            edits = t.edits + ReceiptEdit(Instant.now().toString(), me?.name ?: "", r, ds("remarks").trim(), lineDiffs)
        )
        // Sends the same inputs and trimmed remarks that were used for the local changes, so the
        // server and the phone start from the same numbers.
        val cmd = ReceiptEditCommand(t.id, inputs, r, ds("remarks").trim())
        // The effects apply the movements and put both the corrected receipt and the new
        // adjustment into local data before the server replies.
        st.enqueue(
            OpKind.RECEIPT_EDIT, apiJson.encodeToJsonElement(ReceiptEditCommand.serializer(), cmd),
            Effects(movements, listOf(next, adjustment)), "Correct ${t.id}"
        )
        // Hands the result to `doneScreen`. The done model carries the receipt id and the movement
        // effects that the result screen lists under "Stock updated".
        st.done(
            Done(
                "check", Tone.ok, "Receipt corrected",
                "${t.id} updated. Change logged in the audit trail.", t.id, null,
                listOf(B.KvRow("Movement", "${t.manufacturer ?: "Manufacturer"} → ${L(dest)}")),
                movementEffects(movements)
            )
        )
    }

    // The footer summary and error are recomputed on every draft change. The error text follows
    // the same checks as `ok`, in this order: no changes, below zero, no reason, no remarks.
    return Screen(
        "Edit Receipt", "${t.id} · ${t.manufacturer ?: "Manufacturer"} → ${L(dest)}",
        foot = Foot(
            FootBtn("Save Correction", ifOk(ok) { st.dialog(DialogModel("receive", Tone.brand,
                "Save correction",
                "${changes.joinToString(" · ") { "${P(it.first).name}: ${sn(it.third - it.second)} ${us(it.first)}" }}. Available stock at ${L(dest)} will update now.",
                listOf(DialogAction("Save Correction", "p", ::save), DialogAction("Go Back", "s", { st.dialog(null) })))) }, dim = !ok),
            FootBtn("Cancel", { st.pop() }),
            sumK = if (changes.isEmpty()) "No changes yet" else "${changes.size} ${if (changes.size == 1) "product" else "products"} changed",
            sum = changes.joinToString(" · ") { "${sn(it.third - it.second)} ${us(it.first)}" },
            err = if (ok) "" else when {
                // This is checked first, so an untouched form asks for a quantity change before
                // anything else.
                changes.isEmpty() -> "Change at least one quantity."
                // Names only the first product that would go negative, even when more than one
                // would.
                negative != null -> "${P(negative.first).name} would go below zero at ${L(dest)}."
                // The reason is checked before remarks, so the remarks message appears only once a
                // reason has been chosen.
                reason == null -> "Choose a reason."
                else -> "Describe the correction."
            }
        ),
        body = Body.Blocks(
            listOf(
                B.Banner(
                    Tone.info, "info", "Admin correction",
                    "Set the correct received quantity. The difference is applied to available stock at ${L(dest)} and logged with your name."
                )
            ) + t.lines.map { l ->
                val q = qty[l.productId] ?: l.qty
                // Quantities below zero are stored as zero.
                val setQty = { v: Long -> st.setD("qty" to qty + (l.productId to v.coerceAtLeast(0))) }
                // The row error shows only on the product that `negative` names, and only when
                // `showErr` is set. Minus at zero stays at zero because `setQty` clamps the value,
                // and input that does not parse counts as 0.
                B.Qty(
                    label = P(l.productId).name, value = q.toString(), unit = P(l.productId).unit.plural,
                    hint = "Recorded ${n(l.qty)}${if (q != l.qty) " · change ${sn(q - l.qty)}" else ""}",
                    err = if (negative?.first == l.productId && showErr) "Not enough stock for this change." else "",
                    onMinus = { setQty(q - 1) },
                    onPlus = { setQty(q + 1) },
                    onInput = { setQty(it.toLongOrNull() ?: 0L) }
                )
            } + B.Radio(
                "Reason for correction",
                ReceiptEditReason.entries.map { r ->
                    B.RadioOpt(r.label, r.hint, reason == r, onTap = { st.setD("reason" to r.name) })
                }
            ) + B.TextArea(
                "Remarks", "Required", ds("remarks"),
                "e.g. Delivery note shows 480, not 500",
                onChange = { st.setD("remarks" to it) })
        )
    )
}

/**
 * Result screen after an action, built from `ui.done`. It looks up the queued operation by client
 * id, so the banners and the shown id follow that operation's sync status.
 */
fun S.doneScreen(): Screen {
    val d = ui.done ?: return Screen(appBar = false, body = Body.Blocks(emptyList()))
    // No client id, or no operation found in `data.ops`, leaves `op` null. Then neither the
    // rejected nor the queued banner shows.
    val op = d.clientId?.let { id -> data.ops.find { it.clientId == id } }
    // Only the "conflict" and "error" statuses count as rejected; the other statuses checked here
    // are "pending" and "acked".
    val rejected = op != null && (op.status == "conflict" || op.status == "error")
    val queued = op?.status == "pending"
    // Issue ids from the action's own result take priority. Otherwise they are read from the
    // operation once the server has acknowledged it.
    val issues = d.resultIssues ?: if (op?.status == "acked") op.issueIds else null
    // For results whose id is an issue, the first issue id is shown. While the operation is still
    // pending the screen says so, and in any other case it falls back to the temporary id.
    val id = when {
        d.idFromIssues -> issues?.firstOrNull() ?: if (queued) "Raised when it syncs" else d.tempId
        else -> d.resultDocId ?: d.tempId
    }
    // An issue-count message needs the issue list. Without it the screen explains that the count
    // is compared on sync, and results without an issue message use their plain `sub`.
    val sub = when {
        d.issueText != null && issues != null -> d.issueText.invoke(issues.size)
        d.issueText != null -> "Saved. Your count is compared with the system when it syncs."
        else -> d.sub
    }
    // For issue-based results this is null until issue ids exist, which hides the View Record
    // button.
    val docId = if (d.idFromIssues) issues?.firstOrNull() else d.resultDocId ?: d.tempId
    // Maps the record kind to a route. For example, a plain result with `record` "iss" opens the
    // issue screen, and any other plain result opens "txn". "cntd" needs a server doc id and has
    // no route without one.
    val route = when {
        d.record == "cntd" -> d.resultDocId?.let { Route("cntd", mapOf("id" to it)) }
        d.record == "rqd" || d.record == "fin" -> Route(d.record, mapOf("id" to (d.resultDocId ?: d.tempId)))
        !d.idFromIssues -> Route((if (d.record == "iss") "iss" else "txn"), mapOf("id" to (d.resultDocId ?: d.tempId)))
        docId != null -> Route("iss", mapOf("id" to docId))
        else -> null
    }
    // View Record rebuilds the stack as Home followed by the record, so going back from the record
    // lands on Home.
    return Screen(appBar = false, foot = Foot(
        primary = FootBtn("Back to Home", { st.tab("home") }),
        secondary = route?.let { r -> FootBtn("View Record", { st.go(listOf(Route("home"), r)) }) },
    ), body = Body.Blocks(listOfNotNull(
        B.Hero(d.icon, d.tone, d.title, id, sub),
        if (queued && !sync.online) B.Banner(Tone.neutral, "cloudOff", "Saved on this phone", "It will sync automatically when you are back online. You can keep working.") else null,
        if (rejected) B.Banner(Tone.err, "alert", "The server didn't accept this", (op?.error?.message.orEmpty() + " Open Sync status in More to fix or discard it.")) else null,
        d.rows.takeIf { it.isNotEmpty() }?.let { B.Kv(it) },
        d.effects.takeIf { it.isNotEmpty() }?.let { B.Effects("Stock updated", it) },
    )))
}

// ─── More ─────────────────────────────────────────────────────────────────────
fun S.moreScreen(): Screen {
    // Without a signed-in user the More tab is shown empty with the tab bar kept.
    val me = this.me ?: return Screen(appBar = false, tabs = true)
    // Only the first component of `syncPill()` is used here, as the pill on the sync row.
    val (pill) = syncPill()
    // Used both for the warehouse row label and to decide whether switching is offered.
    val my = st.myWarehouses()
    val rows = buildList {
        // With more than one assigned warehouse the row opens a picker. With one, it only explains
        // that Admin sets the assignment.
        if (isWh) add(MenuItem("wh", if (my.size > 1) "Assigned warehouses" else "Assigned warehouse", my.joinToString(" · ") { L(it) } + if (my.size > 1) " · tap to switch" else " · set by Admin") {
            if (my.size > 1) locationSheet("Switch warehouse", my, myLoc(), "You are assigned to ${my.size} warehouses") { st.switchWarehouse(it) } else st.toast("Only Admin can change your assignment")
        })
        // Shop and cashier users see their assigned points, and only Admin can change them.
        if (isShop || isCashier) add(MenuItem("store", "Assigned sales point", me.locations.joinToString(" · ") { L(it) } + " · set by Admin") {
            st.toast("Only Admin can change your assignment")
        })
        if (!isCashier) add(MenuItem("alert", "Report a stock problem", "Damaged, expired or untracked stock", C.warnBg, C.warn) { startReport() })
        // When offline the subtitle says changes stay on the phone. Online, it shows how long ago
        // the last sync was, or "Not synced yet" if there has never been one.
        add(MenuItem("sync", "Sync status", if (!sync.online) "Changes are saved on this phone" else data.lastSync?.toString()?.let { Dates.relative(it).lowercase() }?.let { "Last synced $it" } ?: "Not synced yet", pill = pill) { st.push("syncst") })
        add(notificationsItem())
        // Opens the password screen with an empty draft, so no earlier input fills the fields.
        add(MenuItem("key", "Change password", "") { st.go(ui.stack + Route("pw"), d = emptyMap()) })
        add(appVersionItem())
        if (!isCashier) add(MenuItem("info", "Help", "How to receive, send out and count stock") { st.push("help") })
        add(MenuItem("out", "Sign out", "") { st.signOut() })
    }
    return Screen(appBar = false, tabs = true, body = Body.Blocks(listOf(
        B.H1("More"),
        B.Profile(initials(me.name), me.name, me.role.label),
        B.Menu(rows),
    )))
}

/**
 * Takes the first letter of each of the first two words. For example, "Ada Obi Eze" gives "AO".
 * Blank parts from double spaces are skipped, and an empty name gives "".
 */
fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }

// The row reflects the system permission first, then whether server alerts are available.
private fun S.notificationsItem(): MenuItem {
    // Reads whether the app may post notifications at all. When it may not, the row is shown in
    // warning colours.
    val os = Notices.allowed(st.getApplication())
    // The cases are checked in order: system permission, then server push support, then role. A
    // cashier therefore sees the role text only when both earlier checks pass.
    val subtitle = when {
        !os -> "Off · tap to turn on"
        !st.c.push.available -> "On · alerts from the server aren't set up in this version"
        isCashier -> "On · sales to record and discrepancies"
        else -> "On · deliveries, requests" + if (isAdmin) " and issues" else ""
    }
    return MenuItem("bell", "Notifications", subtitle, iconBg = if (os) C.line else C.warnBg, iconFg = if (os) C.text2 else C.warn) {
        st.notificationSettings()
    }
}

/**
 * Admin version of the More tab, with report links, master-record lists and account rows. The sync
 * and notification rows work as on the staff screen.
 */
fun S.adminMoreScreen(): Screen {
    val u = me ?: return Screen(appBar = false, tabs = true)
    val (pill) = syncPill()
    // Filters all locations by kind. It runs again each time it is called in the Warehouses and
    // Shops rows below.
    fun kindLocs(kind: LocationKind): List<Location> = data.locations.filter { it.kind == kind }
    return Screen(appBar = false, tabs = true,
        body = Body.Blocks(listOf(
            B.H1("More"),
            B.Profile(initials(u.name), u.name, "General Manager · Admin"),
            B.Head("Reports"),
            B.Menu(listOf(
                MenuItem("chart", "Stock balance", "", iconBg = C.brand, iconFg = Color.White) { st.push("sbr") },
                MenuItem("upload", "Sales uploads", "", iconBg = C.brand, iconFg = Color.White) { st.push("uploads") },
                MenuItem("clip", "Reconciliation", "", iconBg = C.brand, iconFg = Color.White) { st.push("rec") },
                MenuItem("naira", "Sales records",
                    sub = "POS, customer and charge sales", iconBg = C.brand, iconFg = Color.White) {
                    // Opens the activity screen with its filter preset to "Sales" instead of
                    // pushing a bare route.
                    st.go(ui.stack + Route("activity"), mapOf("actF" to "Sales"))
                },
                MenuItem("trend", "Sales & money",
                    sub = "Sales and money received for any period", iconBg = C.brand, iconFg = Color.White) { st.push("smr") },
                MenuItem("book", "Financial records",
                    sub = "Daily figures from the cashiers", iconBg = C.brand, iconFg = Color.White) { st.push("fins") },
                MenuItem("card", "Credit sales",
                    sub = "What customers owe and have paid", iconBg = C.brand, iconFg = Color.White) { st.push("credits") },
            )),
            B.Head("Manage records"),
            // Each record list opens filtered to active entries with an empty search.
            B.Menu(listOf(
                MenuItem("box", "Products",
                    data.products.count { it.active }.let { a -> "$a active${if (data.products.size > a) " · ${data.products.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "product")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("list", "Categories",
                    data.categories.count { it.active }.let { a -> "$a active${if (data.categories.size > a) " · ${data.categories.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "category")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("wh", "Manufacturers",
                    data.manufacturers.count { it.active }.let { a -> "$a active${if (data.manufacturers.size > a) " · ${data.manufacturers.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "mf")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("truck", "Vehicles",
                    data.vehicles.count { it.active }.let { a -> "$a active${if (data.vehicles.size > a) " · ${data.vehicles.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "vehicle")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("user", "Drivers & escorts",
                    data.people.count { it.active }.let { a -> "$a active${if (data.people.size > a) " · ${data.people.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "person")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("user", "Staff & assignments",
                    data.staff.count { it.active }.let { a -> "$a active${if (data.staff.size > a) " · ${data.staff.size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "staff")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("wh", "Warehouses",
                    kindLocs(LocationKind.WAREHOUSE).count { it.active }.let { a -> "$a active${if (kindLocs(LocationKind.WAREHOUSE).size > a) " · ${kindLocs(LocationKind.WAREHOUSE).size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "wh")), mapOf("mq" to "", "mF" to "Active")) },
                MenuItem("store", "Shops",
                    kindLocs(LocationKind.SHOP).count { it.active }.let { a -> "$a active${if (kindLocs(LocationKind.SHOP).size > a) " · ${kindLocs(LocationKind.SHOP).size - a} inactive" else ""}" },
                ) { st.go(ui.stack + Route("mlist", mapOf("kind" to "shop")), mapOf("mq" to "", "mF" to "Active")) },
            )),
            B.Menu(listOf(
                MenuItem("sync", "Sync status",
                    sub = if (!sync.online) "Changes are saved on this phone"
                    else data.lastSync?.let { "Last synced " + Dates.relative(it.toString()).lowercase() } ?: "",
                    pill = pill,
                ) { st.push("syncst") },
                notificationsItem(),
                MenuItem("key", "Change password", "") { st.go(ui.stack + Route("pw"), d = emptyMap()) },
                appVersionItem(),
                MenuItem("out", "Sign out", "") { st.signOut() },
            )),
        )))
}

/**
 * Static guide with no state and no actions.
 */
fun S.helpScreen(): Screen = Screen("Help", "Quick guide",
    body = Body.Blocks(listOf(
        B.Bullets("Every movement is recorded once, by the person who did it", listOf(
            "Receive Stock records goods from a manufacturer. Take a photo of the delivery note.",
            "Send Out moves stock to a sales point, another warehouse or a customer. It stays In Transit until the other side checks it.",
            "Check Delivery: count what arrived. Anything missing stays in transit and goes to Admin as a discrepancy.",
            "Stock Count is blind: the system's figures are compared only after you submit.",
            "No signal? Keep working. Changes are saved on this phone and sync when you're back online.",
        )),
    )))

/**
 * Lists queued and failed operations. Failed rows can be retried or discarded; waiting rows cannot
 * be tapped.
 */
fun S.syncStatusScreen(): Screen {
    // Both lists are read again on every rebuild, so the tallies change as operations sync.
    val waiting = data.waitingOps()
    // The "Need attention" count turns the error colour only when this list is not empty.
    val failed = data.failedOps()
    return Screen("Sync status",
        if (sync.online) data.lastSync?.let { "Last synced " + Dates.relative(it.toString()).lowercase() } ?: "Not synced yet" else "Offline",
        body = Body.Blocks(listOfNotNull(
            B.Tally(listOf(
                B.TallyItem("Waiting", "${waiting.size}"),
                B.TallyItem("Need attention", "${failed.size}", if (failed.isEmpty()) C.text else C.err),
            )),
            sync.lastError?.let { B.Banner(Tone.err, "alert", "Last sync failed", it) },
            if (waiting.isEmpty() && failed.isEmpty())
                B.Empty("ok", "Everything is synced", "Changes you make appear here until the server has them.") else null,
            failed.takeIf { it.isNotEmpty() }?.let { rows ->
                B.Menu(rows.map { op ->
                    MenuItem("alert", op.label.ifEmpty { op.kind },
                        sub = "${op.error?.message ?: "Rejected"} · tap to retry or discard",
                        iconBg = C.errBg, iconFg = C.err) {
                        // Every dialog choice closes the dialog. Retry puts the operation back
                        // into the flow, Discard removes it by client id, and Keep leaves it
                        // unchanged.
                        st.dialog(DialogModel("alert", Tone.err,
                            op.label.ifEmpty { "Change not saved" },
                            op.error?.message ?: "The server rejected this change.",
                            listOf(DialogAction("Try Again", "p") { st.retryOp(op); st.dialog(null) },
                                DialogAction("Discard Change", "d") { st.discardOp(op.clientId); st.dialog(null) },
                                DialogAction("Keep", "s") { st.dialog(null) })))
                    }
                })
            },
            waiting.takeIf { it.isNotEmpty() }?.let { rows ->
                B.Menu(rows.map { op ->
                    MenuItem("cloudOff", op.label.ifEmpty { op.kind },
                        sub = "Saved ${Dates.relative(op.createdAt).lowercase()}") { }
                })
            },
        )),
        foot = Foot(FootBtn("Sync Now", { st.syncNow(); st.toast("Syncing…") })))
}

// The password screen — forced (temporary password) or voluntary.
fun S.passwordScreen(forced: Boolean = false): Screen {
    // These keys must match the ones each field's onChange writes back.
    val cur = ds("pwCur")
    // The draft keys `pwCur`, `pwNew` and `pwConf` are read back here on each rebuild.
    val new = ds("pwNew")
    val conf = ds("pwConf")
    // Saving needs a current password, a new one of at least 8 characters and a matching repeat.
    // For example, "abcd1234" typed twice with any current password is enough.
    val canSave = cur.isNotEmpty() && new.length >= 8 && new == conf
    // Error hint — shows as soon as the user breaks a rule, no Save press needed.
    val hint = when {
        // The length check comes first, so a 5-character new password shows the length hint even
        // if the repeat also differs.
        new.isNotEmpty() && new.length < 8 -> "Use at least 8 characters."
        // The mismatch hint waits until something has been typed in the repeat field.
        conf.isNotEmpty() && new != conf -> "The new passwords don't match."
        else -> ""
    }

    // On the forced screen Sign Out is the only other way out, and the heading greets the user by
    // the part of their name before the first space.
    return Screen(
        title = "Change password",
        sub = if (forced) "Required after a password reset" else "",
        foot = Foot(FootBtn("Save Password", ifOk(canSave) {
            // Qualified with `this@passwordScreen` so the call binds to this screen's `S` receiver
            // inside the `st.online` lambda.
            st.online("Saving…") { this@passwordScreen.applyPasswordChange(cur, new, forced) }
        }, !canSave),
            secondary = if (forced) FootBtn("Sign Out", { st.signOut() }) else null,
            err = hint),
        body = Body.Blocks(
            listOfNotNull(
                if (forced) B.H1("Welcome, ${(me?.name ?: "").substringBefore(' ')}") else null,
                if (forced) B.Banner(
                    Tone.info, "key",
                    "Choose your own password",
                    "Admin gave you a temporary password. Set a new one to continue.",
                ) else null,
                B.Input("Current password", cur,
                    placeholder = if (forced) "The temporary password" else "Enter current password",
                    onChange = { st.setD("pwCur" to it) }, keyboard = KeyboardType.Password),
                B.Input("New password", new, placeholder = "At least 8 characters",
                    onChange = { st.setD("pwNew" to it) }, keyboard = KeyboardType.Password),
                B.Input("Repeat new password", conf, placeholder = "Type it again",
                    onChange = { st.setD("pwConf" to it) }, keyboard = KeyboardType.Password),
            )
        ),
    )
}

/**
 * Master-record list for the kind in the route. The filter and search are held in view state
 * (`mF`, `mq`), and adding or tapping a row opens the edit form.
 */
fun S.recordsListScreen(): Screen {
    // Without a kind argument the list shows products.
    val k = top.arg("kind") ?: "product"
    // The filter starts as "Active" until the segmented control writes another value.
    val f = vs("mF", "Active")
    // Lowercased once here, because `matchesFilter` compares it against lowercased row text.
    val q = vs("mq").lowercase()
    // Opens the edit form for a record; a null id starts a new one.
    fun go(id: String?) {
        // A new record is pushed with an empty id argument but is passed as null to
        // `startRecordEdit`.
        val newID = id ?: ""
        st.push("medit", "kind" to k, "id" to newID)
        startRecordEdit(k, id)
    }
    val kind = when (k) {
        "product" -> Kind("Products", "Product", data.products.filter { matchesFilter(f, q, it.active, "${it.name} ${it.code}") }.map { p ->
            val priceText = p.price?.let { " · ${Fmt.naira(it)}" } ?: " · No price"
            // Products without a price say so in the row. The last argument marks inactive rows.
            B.MRow(p.name, "${p.code} · ${p.category} · ${p.unit.label}$priceText", !p.active) { go(p.id) }
        }, data.products.count { it.active }, data.products.size)
        "mf" -> Kind("Manufacturers", "Manufacturer", data.manufacturers.filter { matchesFilter(f, q, it.active, it.name) }.map { mf ->
            val phone = mf.phone.ifEmpty { "No phone" }
            // The receipt count is the number of docs whose `manufacturerId` matches this
            // manufacturer, counted across all loaded docs.
            B.MRow(mf.name, "$phone · ${data.docs.count { it.manufacturerId == mf.id }} receipts", !mf.active) { go(mf.id) }
        }, data.manufacturers.count { it.active }, data.manufacturers.size)
        "category" -> Kind("Categories", "Category", data.categories.filter { matchesFilter(f, q, it.active, it.name) }.map { category ->
            B.MRow(category.name, "${data.products.count { it.categoryId == category.id }} products", !category.active) { go(category.id) }
        }, data.categories.count { it.active }, data.categories.size)
        "staff" -> Kind("Staff", "Staff member", data.staff.filter { matchesFilter(f, q, it.active, "${it.name} ${it.email}") }.map { s ->
            val locationsText = if (s.role == Role.ADMIN) "All locations" else s.locations.joinToString(", ") { L(it) }
            // Admins are shown as covering all locations whatever their `locations` list holds.
            B.MRow(s.name, "${s.role.label} · $locationsText", !s.active) { go(s.id) }
        }, data.staff.count { it.active }, data.staff.size)
        "person" -> Kind("Drivers & escorts", "Driver or escort", data.people.filter { matchesFilter(f, q, it.active, it.name) }.map { p ->
            val phone = p.phone.ifEmpty { "No phone" }
            B.MRow(p.name, "${p.type.label} · $phone", !p.active) { go(p.id) }
        }, data.people.count { it.active }, data.people.size)
        "vehicle" -> Kind("Vehicles", "Vehicle", data.vehicles.filter { matchesFilter(f, q, it.active, "${it.name} ${it.plate}") }.map { v ->
            B.MRow(v.name, v.plate.ifEmpty { "No plate number" }, !v.active) { go(v.id) }
        }, data.vehicles.count { it.active }, data.vehicles.size)
        "wh", "shop" -> {
            // Warehouses and shops share one branch: a warehouse row shows its stock total, and a
            // shop row shows its supplier.
            val kind = if (k == "wh") LocationKind.WAREHOUSE else LocationKind.SHOP
            val all = data.locations.filter { it.kind == kind }
            val title = if (k == "wh") "Warehouses" else "Shops"
            val singular = if (k == "wh") "Warehouse" else "Shop"
            Kind(title, singular, all.filter { matchesFilter(f, q, it.active, it.name) }.map { location ->
                val meta = if (k == "wh") " · ${n(data.sumLoc(location.id))} in stock" else " · supplied by ${L(location.supplierId)}"
                // A blank address is shown as "No address", followed by the meta text for the
                // location kind.
                B.MRow(location.name, "${location.address.ifEmpty { "No address" }}$meta", !location.active) { go(location.id) }
            }, all.count { it.active }, all.size)
        }
        else -> Kind("Records", "Record", emptyList(), 0, 0)
    }
    // Only the product list has the Import from File action.
    val foot = Foot(FootBtn("Add ${kind.one}", { go(null) }), if (k == "product") FootBtn("Import from File", { startProductImport() }) else null)
    // The subtitle counts come from the whole unfiltered list, so they stay the same while the
    // user searches or changes the filter.
    return Screen(kind.title, "${kind.activeCount} active · ${kind.total} total", foot = foot, body = Body.Blocks(listOf(
        B.Search(vs("mq"), "Search ${kind.title.lowercase()}…") { st.setV("mq" to it) },
        B.Seg(listOf("Active", "Inactive", "All").map { B.SegItem(it, f == it) { st.setV("mF" to it) } }),
        if (kind.rows.isEmpty()) B.Empty("search", "Nothing here", if (f == "Inactive") "No inactive ${kind.title.lowercase()}." else "No matches. Check the spelling.") else B.MRows(kind.rows),
    )))
}

// Status filter ("Active", "Inactive" or "All") plus a case-insensitive text search.
private fun matchesFilter(filter: String, query: String, active: Boolean, text: String): Boolean {
    // "Active" keeps only active records and "Inactive" only inactive ones. Any value other than
    // "All" or "Active" behaves like "Inactive".
    if (filter != "All" && (filter == "Active") != active) return false
    // An empty query matches everything. Otherwise the lowercased query must appear somewhere in
    // the text, so "ab" matches "Crab Oil".
    return query.isEmpty() || text.lowercase().contains(query)
}
