package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.ReturnCreate
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.DocLine
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.ReturnReason
import com.elvazo.stock.rules.StockRules
import java.util.UUID

// Return flow in four steps (reason, products, evidence, review). The reason decides the
// condition of the returned stock; once sent, the return stays in transit until the
// receiving warehouse confirms it.
fun S.returnScreen(): Screen {
    val me = myLoc()
    // Vehicle and driver ids may be empty, and both are sent as null when they match no record.
    val driver = ds("driverId"); val vehicle = ds("vehicleId")
    val reason = ReturnReason.entries.find { it.name == ds("reason") }
    // With no reason chosen yet, lines are priced against Good stock.
    val cond = reason?.condition ?: Condition.GOOD
    val steps = listOf("Reason", "Products", "Evidence", "Review")
    val c = ArrayList<B>(); val target = ds("to")
    val foot = when (di("step")) {
        0 -> {
            c += B.Head("Why are you returning stock?")
            // Choosing a different reason clears the picked lines because their condition came
            // from the old reason. Tapping the current reason again keeps them.
            c += B.Radio("Return reason", listOf(
                ReturnReason.EXPIRED to "Condition is set to Expired automatically",
                ReturnReason.DAMAGED to "Condition is set to Damaged · photo required",
                ReturnReason.EXCESS to "More than the shop needs · condition stays Good").map { (r, sub) ->
                B.RadioOpt(r.label, sub, reason == r,
                    { st.setD("reason" to r.name, "lines" to (if (reason == r) lines() else emptyList<LineD>())) })
            }, showErr && reason == null)
            c += B.Fixed("From", L(me))
            c += B.Select("To", L(target), "Select warehouse", false, {
                st.sheet(SheetSpec.Opts("Receiving warehouse", "", data.warehouses().map { SheetSpec.Opt(it, L(it)) }, target) { st.setD("to" to it); st.sheet(null) })
            })
            // The button only looks disabled while the reason is missing, but ifOk also blocks it
            // until a warehouse is chosen.
            Foot(FootBtn("Choose Products", ifOk(reason != null && target.isNotEmpty(), next(0)), reason == null), note = if (reason == null && showErr) "Choose a return reason." else "")
        }
        1 -> {
            // The same condition is passed for both the source and the returned stock, so the
            // return never changes a line's condition.
            c += B.Lines("Products to return", lineItems("lines", me, cond, cond), { pickProduct("lines", me, cond) })
            if (ds("reason") == ReturnReason.EXPIRED.name)
                c += B.Input("Expiry date", ds("expiry"), "e.g. 12/09/2026", { st.setD("expiry" to it) }, hint = "Optional")
            val ok = linesOk("lines", me, cond)
            // The quantity note shows as soon as a line exceeds stock, even before showErr is set.
            Foot(FootBtn("Add Evidence", ifOk(ok, next(1)), !ok), meta = "Returning", metaVal = totDraft(lines()),
                note = if (!ok && (showErr || linesOver("lines", me, cond))) "Add at least one product with a valid quantity." else "")
        }
        2 -> {
            val damaged = reason == ReturnReason.DAMAGED
            // A damaged return needs a photo before it can be reviewed.
            val photoOk = !damaged || ds("photo").isNotEmpty()
            val v = data.vehicles.find { it.id == vehicle }?.name ?: ""; val d = data.people.find { it.id == driver }?.name ?: ""
            // The empty id stands for "No vehicle". An unknown id shows as an empty name rather
            // than failing.
            c += B.Select("Vehicle", v, "Optional", false, { st.sheet(SheetSpec.Opts("Vehicle", "", listOf(SheetSpec.Opt("", "No vehicle")) + data.vehicles.filter { it.active }.map { SheetSpec.Opt(it.id, it.name, it.plate) }, ds("vehicleId")) { st.setD("vehicleId" to it); st.sheet(null) }) })
            c += B.Select("Driver", d, "Optional", false, { st.sheet(SheetSpec.Opts("Driver", "", listOf(SheetSpec.Opt("", "No driver")) + data.drivers().map { SheetSpec.Opt(it.id, it.name, it.phone) }, ds("driverId")) { st.setD("driverId" to it); st.sheet(null) }) })
            c += photoBlock(if (damaged) "Damage photo" else "Photo", "photo", if (damaged) "Required for damaged returns" else "Add a photo if it helps", !damaged)
            c += B.TextArea("Remarks", "Optional", ds("remarks"), "e.g. 20 cartons damaged due to water exposure.", { st.setD("remarks" to it) })
            Foot(FootBtn("Review Return", ifOk(photoOk, next(2)), !photoOk), note = if (!photoOk && showErr) "A photo is required for damaged returns." else "")
        }
        else -> {
            c += B.Move(L(me), L(target), totDraft(lines()))
            c += B.Kv(listOf(B.KvRow("Return number", "Assigned when sent"), B.KvRow("Return reason", reason?.label ?: ""), B.KvRow("Condition", cond.label), B.KvRow("Expiry date", ds("expiry")), B.KvRow("Vehicle", data.vehicles.find { it.id == vehicle }?.name ?: ""), B.KvRow("Driver", data.people.find { it.id == driver }?.name ?: "")))
            c += B.PLines("Products", plines(lines(), cond), totDraft(lines()))
            if (ds("photo").isNotEmpty()) c += B.Thumbs("Evidence", listOf(B.Thumb("Photo", ds("photo"))))
            if (!ds("remarks").isBlank()) c += B.Text("Remarks", ds("remarks"))
            val send: () -> Unit = {
                val idem = UUID.randomUUID().toString()
                val docId = st.tempId("RET")
                val inputs = lineInputs()
                val moves = StockRules.returnDispatch(me, cond, inputs)
                val v = data.vehicles.find { it.id == ds("vehicleId") }
                val p = data.people.find { it.id == ds("driverId") }
                val ll = inputs.map { DocLine(it.productId, it.qty, cond) }
                val dDoc = provisional(docId, DocType.RETURN, DocStatus.TRANSIT, me, target, idem, ll, moves) {
                    // The step 0 button only advances once a reason is picked, which is what the
                    // `!!` here relies on. A blank expiry is stored as null on the local document,
                    // while the request below sends the trimmed string even when it is empty.
                    it.copy(reason = reason!!.label, expiry = ds("expiry").takeUnless(String::isBlank),
                        vehicleId = v?.id, vehicleName = v?.name,
                        driverId = p?.id, driverName = p?.name,
                        notes = ds("remarks").trim())
                }
                st.enqueue("return.create", apiJson.encodeToJsonElement(ReturnCreate.serializer(), ReturnCreate(me, target, reason!!, inputs, v?.id, p?.id, ds("expiry").trim(), ds("photo").takeUnless { it.isEmpty() }, ds("remarks").trim())), Effects(moves, listOf(dDoc)), "Return to ${L(target)}", docId, idem)
                st.done(Done("truck", Tone.info, "Return In Transit", "${L(target)} will confirm when it arrives. It will not count as available stock until then.", docId, idem,
                    effects = listOf(B.Effect(L(me), "−${totDraft(lines())}", C.err), B.Effect("In Transit", "+${totDraft(lines())}", C.info)),
                    rows = listOf(B.KvRow("Movement", L(me) + " → " + L(target)), B.KvRow("Reason", reason.label))))
            }
            // Review has no checks of its own and relies on the earlier steps.
            Foot(FootBtn("Confirm & Send", send))
        }
    }
    return Screen("Return to Warehouse", L(me) + " → " + L(target), back = back(di("step")), prog = steps(steps, di("step")), foot = foot, body = Body.Blocks(c))
}
