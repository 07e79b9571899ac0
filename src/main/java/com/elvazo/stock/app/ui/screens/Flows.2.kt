package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.LineInput
import com.elvazo.stock.api.ReceiptCreate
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
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.Evidence
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.RequestStatus
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.rules.StockRules
import java.util.UUID

internal fun S.receiveConfirm(
    list: List<LineInput>,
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
                    // A fresh client id is made on each confirm and is shared by the provisional
                    // document, the queued request and the Done screen.
                    val clientId = UUID.randomUUID().toString()
                    val docId = st.tempId("IN")
                    // Lines are re-read from the draft when Confirm is tapped, while the dialog
                    // text and the Done summary use the list passed in.
                    val lines = lineInputs()
                    val mvs = StockRules.receipt(loc, lines)
                    // The local document holds the same movements that are queued as effects. A
                    // blank reference becomes null here but is still sent trimmed in the payload.
                    val doc = provisional(
                        docId, DocType.RECEIPT, DocStatus.RECEIVED, "MF", loc, clientId,
                        lines.map { DocLine(it.productId, it.qty) },
                        mvs,
                    ) { d ->
                        d.copy(
                            mfId = mf!!.id,
                            mfName = mf.name,
                            reference = ds("reference").trim().ifEmpty { null },
                            evidence = listOf(Evidence("delivery_note", ds("photo"))),
                        )
                    }
                    // This expects mf to be set; both mf!! calls throw if no manufacturer was
                    // chosen.
                    st.enqueue(
                        "receipt.create",
                        apiJson.encodeToJsonElement(
                            ReceiptCreate.serializer(),
                            ReceiptCreate(
                                toId = loc, mfId = mf!!.id, reference = ds("reference").trim(),
                                lines = lines, photo = ds("photo"), notes = ds("remarks").trim(),
                            ),
                        ),
                        Effects(mvs, listOf(doc)), "Receipt from ${mf.name}",
                        docId, clientId,
                    )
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

internal fun S.pickLines() {
    pickProduct("lines", null)
}

internal fun S.setRemarks(v: String) {
    st.setD("remarks" to v)
}

/** Send-out menu: where stock leaving this location can go. */
fun S.sendOutScreen(): Screen {
    val loc = myLoc()
    val items: MutableList<MenuItem> = mutableListOf()
    if (isShop()) {
        items.add(
            MenuItem(
                "wh", "Warehouse", "Return expired, damaged or excess stock",
                C.brand50, C.brandInk,
            ) { sendOutReturn() },
        )
    } else {
        // An empty shop list turns into null, so the Sales Point item is left out.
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
        // The current location is excluded, so the Warehouse item appears only when another
        // warehouse exists.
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
        body = B.let { Body.Blocks(listOf(B.Head("Where is the stock going?"), B.Menu(items))) },
    )
}

internal fun S.sendOutReturn() {
    startReturn()
}

fun S.startTransfer(mode: String, to: String? = null) {
    // A destination is filled in automatically only when exactly one shop exists; otherwise "to"
    // is stored as an empty string.
    val dest = to ?: if (mode == "shop") data.shops().singleOrNull() else null
    // Start at step 1 when sending to a known shop that has no open request to this location.
    val first = if (mode == "shop" && dest != null && openRequest(dest, myLoc()) == null) 1 else 0
    st.startFlow(
        listOf(Route("home"), Route("tf")),
        mapOf<String, Any?>(
            "flow" to "tf", "mode" to mode, "step" to first, "firstStep" to first,
            "to" to (dest ?: ""), "escorts" to emptyList<Any>(),
        ),
    )
}

/**
 * The arguments are compared crosswise: the request's fromId must equal the destination and its
 * toId the sending location. Deleted requests and requests that are not open never match.
 */
private fun S.openRequest(to: String, from: String): StockRequest? =
    data.requests.firstOrNull { it.status == RequestStatus.OPEN && it.fromId == to && it.toId == from && !it.deleted }
