package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.CustomerReturnCreate
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.CustomerReturnReason
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.rules.StockRules
import java.util.UUID

// Customer return flow: customer details, returned products, evidence photos, then review and confirm.
internal fun S.customerReturnScreen(): Screen {
    val loc = myLoc()
    val steps = listOf("Customer", "Products", "Evidence", "Review")
    val step = di("step")
    // Decodes the stored enum name. A missing or unknown name gives null, which keeps step 0 from
    // advancing.
    val reason = CustomerReturnReason.entries.firstOrNull { it.name == ds("reason") }
    // Until a reason is chosen, lines are treated as GOOD stock. The chosen reason's condition
    // then decides which stock bucket every line lands in.
    val cond = reason?.condition ?: Condition.GOOD
    val blocks = mutableListOf<B>()
    val prog = steps(steps, step)
    val foot: Foot
    when (step) {
        0 -> {
            val ok = ds("name").isNotBlank() && ds("phone").isNotBlank() && reason != null
            foot = Foot(
                primary = FootBtn("Add Products", ifOk(ok, next(step)), !ok),
                error = if (!ok && showErr) {
                    // Asks for a reason only once name and phone are filled. While either is
                    // blank, the name/phone message wins even if the reason is also missing.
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
                helper = "Optional",
            )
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
            val ok = linesOk()
            foot = Foot(
                primary = FootBtn("Add Evidence", ifOk(ok, next(step)), !ok),
                subtitle = "Returning", total = totDraft(lines()),
                error = if (!ok && showErr) "Add at least one product with a quantity." else "",
            )
            blocks += B.Lines(
                "Products returned", lineItems("lines", null, cond = cond),
                { pickProduct("lines", null) },
            )
        }
        2 -> {
            val refund = ds("refund")
            // The refund invoice photo is required only when the refund answer is "Yes". With
            // "No", a goods photo and the answer are enough.
            val ok = ds("photoGoods").isNotEmpty()
                && refund.isNotEmpty() && (refund == "No" || ds("photoRef").isNotEmpty())
            foot = Foot(
                primary = FootBtn("Review Return", ifOk(ok, next(step)), !ok),
                error = if (!ok && showErr) when {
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
                    // A fresh id and temp ref are made on each confirm tap. The same pair links
                    // the provisional document, the queued request and the done screen.
                    val id = UUID.randomUUID().toString()
                    val ref = st.tempId("CR")
                    val lineSrc = lineInputs()
                    // Moves are computed once and shared by the provisional document and the
                    // queued effects, so local stock and the queued change agree.
                    val moves = StockRules.customerReturn(loc, cond, lineSrc)
                    // The document stores a blank invoice as null, while the request below carries
                    // the trimmed text as is. reason!! relies on step 0 refusing to advance
                    // without a reason.
                    val doc = provisional(ref, DocType.CUSTRET, DocStatus.RECEIVED, "CU", loc, id,
                        lineSrc.map { l -> DocLine(l.productId, l.qty, cond) }, moves) { d ->
                        d.copy(
                            customerName = ds("name").trim(),
                            customerPhone = ds("phone").trim(),
                            originalInvoice = ds("invoice").trim().ifEmpty { null },
                            reason = reason!!.label,
                            refundIssued = ds("refund") == "Yes",
                            remarks = ds("remarks").trim(),
                        )
                    }
                    st.enqueue(
                        "customer_return.create",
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
                    // Leading space is needed because this is appended to the summary. For
                    // example, a damaged return reads "... added to X as damaged. Sent to Admin’s
                    // issues queue."
                    val kind = if (cond == Condition.GOOD) " available stock." else " as ${cond.label.lowercase()}. Sent to Admin’s issues queue."
                    st.done(Done(
                        kind = "check", tone = Tone.ok, title = "Customer return logged",
                        summary = "${totDraft(lines())} added to ${L(loc)}$kind",
                        ref = ref, docId = id,
                        movement = listOf(B.KvRow("Movement", "Customer → ${L(loc)}")),
                        effects = listOf(B.Effect(
                            "${L(loc)} · ${if (cond == Condition.GOOD) "Available" else cond.label}",
                            "+${totDraft(lines())}",
                            if (cond == Condition.GOOD) C.ok else C.warn,
                        )),
                    ))
                }),
                secondary = FootBtn("Back", { st.setD("step" to 2) }),
            )
            blocks += B.Move(
                "Customer", L(loc),
                total = totDraft(lines()),
            )
            // The temp ref is not shown because the real return number comes from saving.
            blocks += B.Kv(listOf(
                B.KvRow("Return number", "Assigned when saved"),
                B.KvRow("Customer", ds("name")),
                B.KvRow("Phone", ds("phone")),
                B.KvRow("Original invoice", ds("invoice").ifBlank { "—" }),
                B.KvRow("Reason", reason?.label ?: ""),
                B.KvRow("Refund issued", ds("refund")),
            ))
            blocks += B.PLines("Products", plines(lines(), cond), totDraft(lines()))
            if (ds("remarks").isNotBlank()) {
                blocks += B.Text("Remarks", ds("remarks"))
            }
        }
    }
    return Screen(
        "Customer Return", "Customer → ${L(loc)}",
        back = back(step), progress = prog, foot = foot, body = Body.Blocks(blocks),
    )
}

fun S.startReturn() {
    val loc = myLoc()
    // Prefills "to" with the location's supplier, otherwise the first warehouse, otherwise empty.
    val sup = data.locationById[loc]?.supplierId ?: data.warehouses().firstOrNull() ?: ""
    // Home sits under the flow root, so leaving the flow returns there.
    st.startFlow(
        root = listOf(Route("home"), Route("rt")),
        draft = mapOf("flow" to "rt", "step" to 0, "to" to sup),
    )
}
