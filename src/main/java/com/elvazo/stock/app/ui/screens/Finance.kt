/*
 * Builds the screens for daily financial records and the credit sales they open: the lists, the
 * detail views, the cashier's figures form, Admin's resolution sheets and the credit payment form.
 * Each screen works out its figures again every time it is built and returns a Screen of blocks.
 * Changes go out as queued operations that carry a payload together with the updated records as
 * effects. A record moves from awaiting to balanced or discrepancy when its figures are submitted,
 * and from discrepancy to resolved when Admin resolves it. Credit sales opened with submitted
 * figures then take payments until their balance reaches zero.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.CreditPaymentRecord
import com.elvazo.stock.api.FinanceResolve
import com.elvazo.stock.api.FinanceSubmit
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Load
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Chip
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Done
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.app.ui.TxRow
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.CreditPayment
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.FinanceFigures
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.PaymentMethod
import com.elvazo.stock.rules.FinanceRules
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonElement

// =============================================================================
// The financial records tab — FROM SALES TO PAYMENT
// =============================================================================

/** The record's sales period. Figures are for a range, not a single day. */
fun S.periodText(r: FinanceRecord): String =
    Dates.range(LocalDate.parse(r.periodFrom), LocalDate.parse(r.periodTo))

/**
 * The sign follows gap = cash at hand − expected cash, as the form computes it. So −1,500 reads as
 * Fmt.naira(1500) followed by "short", +1,500 as the same amount followed by "over", and 0 as
 * Balanced.
 */
fun gapText(difference: Long): String = when {
    difference < 0 -> "${Fmt.naira(-difference)} short"
    difference > 0 -> "${Fmt.naira(difference)} over"
    else -> "Balanced"
}

/**
 * A discrepancy's pill shows the size and direction of the gap instead of a fixed label, so the
 * list tells short from over at a glance.
 */
fun S.financePill(r: FinanceRecord): Pill = when (r.status) {
    FinanceStatus.AWAITING -> Pill("Awaiting figures", Tone.info)
    FinanceStatus.BALANCED -> Pill("Balanced", Tone.ok)
    FinanceStatus.DISCREPANCY -> Pill(gapText(r.difference), Tone.err)
    FinanceStatus.RESOLVED -> Pill("Resolved", Tone.neutral)
}

/**
 * Balance is checked before paid. A sale with something paid and a balance of zero or below counts
 * as Paid, not Part paid. A sale with nothing paid and a balance left is Owing.
 */
fun S.creditPill(c: CreditSale): Pill = when {
    c.balance <= 0 -> Pill("Paid", Tone.ok)
    c.paid > 0 -> Pill("Part paid", Tone.warn)
    else -> Pill("Owing", Tone.err)
}

/**
 * The row's time uses the submission time once figures are in and the opening time before that, so
 * an awaiting record shows when it was opened.
 */
fun S.financeRow(r: FinanceRecord): TxRow = TxRow(
    id = r.id,
    pill = financePill(r),
    title = L(r.locationId) + " · " + periodText(r),
    amount = Fmt.naira(r.totalSales) + " sold",
    detail = "Daily figures",
    null,
    at = Dates.relative(r.submittedAt ?: r.createdAt),
    pending = r.id in data.pendingIds,
    onClick = { openFinance(r) },
)

fun creditTitle(c: CreditSale): String =
    "Credit sales of " + Dates.dayLabel(LocalDate.parse(c.date))

/**
 * The detail line switches to Paid once the balance is zero or below, which matches creditPill's
 * first case.
 */
fun S.creditRow(c: CreditSale): TxRow = TxRow(
    id = c.id,
    pill = creditPill(c),
    title = L(c.locationId) + " · " + Dates.dayLabel(LocalDate.parse(c.date)),
    amount = Fmt.naira(c.amount) + " on credit",
    detail = if (c.balance > 0) Fmt.naira(c.balance) + " owed" else "Paid",
    null,
    at = Dates.relative(c.createdAt),
    pending = c.id in data.pendingIds,
    onClick = { st.push("credit", "id" to c.id) },
)

/**
 * Open a record the way it needs to be worked on. An awaiting record opened by
 * a cashier starts its figures form with errors hidden; everything else is
 * pushed as it is.
 */
fun S.openFinance(r: FinanceRecord) {
    // Only an awaiting record opened by a cashier lands on the entry form, which is the same case
    // financeScreen hands to financeForm. Other roles and settled records go to the read-only
    // view.
    if (r.status == FinanceStatus.AWAITING && isCashier) {
        // Setting showErr to false along with the new route starts the form clean, because the
        // form marks fields wrong only while showErr is true.
        st.go(ui.stack + Route("fin", mapOf("id" to r.id)), d = mapOf("showErr" to false))
    } else {
        st.push("fin", "id" to r.id)
    }
}

fun S.financeListScreen(): Screen {
    // A stack with a single route means this list is the tab's root, so it gets the big layout
    // with tabs and no app bar.
    val root = ui.stack.size == 1
    // The status filter defaults to All, and any value without a matching label falls into the
    // else branch below and shows everything.
    val f = vs("finF", "All")
    // Admin sees every shop. Anyone else sees only the shops on their own profile, or none when
    // there is no profile.
    val shops = if (isAdmin) data.shops() else (me?.locations ?: emptyList())
    // A saved shop that is not in this list becomes null, which means no shop filter. This covers
    // the value the All shops chip stores, and it stops a stale choice from hiding every record.
    val shop = vs("finShop").takeIf { it in shops }
    val byShop = data.financeRecords.filter { shop == null || it.locationId == shop }
    val shown = byShop.filter {
        when (f) {
            "Balanced" -> it.status == FinanceStatus.BALANCED
            "Awaiting" -> it.status == FinanceStatus.AWAITING
            "Discrepancies" -> it.status == FinanceStatus.DISCREPANCY
            "Resolved" -> it.status == FinanceStatus.RESOLVED
            else -> true
        }
    }

    // The tallies count over the shop filter only, not the status filter, so picking a status chip
    // leaves them unchanged.
    val discrepancies = byShop.filter { it.status == FinanceStatus.DISCREPANCY }
    val body = mutableListOf<B>()
    if (root) body += B.H1("Financial Records")
    body += B.Tally(listOf(
        B.TallyItem("Awaiting",
            byShop.count { it.status == FinanceStatus.AWAITING }.toString()),
        B.TallyItem("Discrepancies", discrepancies.size.toString(),
            if (discrepancies.isEmpty()) C.text else C.err),
    ))
    if (isAdmin) {
        body += B.Btn("Sales & Money Report", "secondary", "trend") {
            st.push("smr")
        }
    }
    // The shop chips appear only when there is more than one shop to choose from.
    if (shops.size > 1) body += B.ChipRow(listOf(
        Chip("All shops", shop == null) { st.setV("finShop" to "") },
    ) + shops.map { s -> Chip(L(s), shop == s) { st.setV("finShop" to s) } })

    body += B.ChipRow(
        listOf("All", "Awaiting", "Discrepancies", "Balanced", "Resolved").map { label ->
            Chip(label, f == label) { st.setV("finF" to label) }
        })
    // When byShop is empty, nothing exists for this shop at all, so the message explains where
    // records come from. Otherwise the status filter is what emptied the list.
    body += if (shown.isEmpty()) B.Empty("naira", "No records",
        if (byShop.isEmpty()) "A record opens for each sales upload Admin applies."
        else "Nothing matches this filter.")
    else B.Rows(null, rows = shown.map { financeRow(it) })

    return if (root) Screen(big = true, body = Body.Blocks(body))
    else Screen(eyebrow = "Financial Records",
        headline = "Daily figures from the cashiers", body = Body.Blocks(body))
}

fun S.financeScreen(): Screen {
    // An id that is not in local data yet gets a placeholder screen rather than an error, since a
    // new record may not have arrived.
    val r = data.financeById[top.arg("id") ?: ""]
        ?: return Screen(eyebrow = "Daily figures", body = Body.Blocks(listOf(
            B.Empty("naira", "Record not found", "It may still be syncing."))))
    // The cashier's entry form.
    if (r.status == FinanceStatus.AWAITING && isCashier) return financeForm(r)

    val f = r.figures
    // A record counts as unsynced while its id is pending or while any pending op still targets it
    // by tempId. So the banner stays up until the submit op itself has gone out.
    val synced = r.id !in data.pendingIds && data.ops.none { it.status == "pending" && it.tempId == r.id }
    // The list holds nullable blocks so each optional section can add null in place. The nulls are
    // dropped when the Screen is built.
    val blocks = mutableListOf<B?>()
    blocks += if (!synced) B.Banner(Tone.neutral, "cloudOff", "Waiting to sync",
            "Saved on this phone. Admin sees it once it syncs.") else null
    blocks += B.Status(type = "Daily figures",
        time = r.submittedAt?.let { "Entered ${Dates.relative(it)}${r.submittedBy?.let { n -> " by $n" } ?: ""}" }
            ?: ("Opened " + Dates.relative(r.createdAt)),
        pill = financePill(r))

    // Each status adds at most one banner, and a balanced record needs none.
    blocks += when (r.status) {
        FinanceStatus.AWAITING -> B.Banner(Tone.info, "clock",
            "Waiting for the cashier",
            L(r.locationId) + "'s cashier enters where the money went.")
        FinanceStatus.BALANCED -> null
        FinanceStatus.DISCREPANCY -> B.Banner(Tone.err, "alert",
            "Financial discrepancy · " + gapText(r.difference),
            if (isAdmin) "Resolve it once you know what happened." else "Admin has been told and will resolve it.")
        FinanceStatus.RESOLVED -> B.Banner(Tone.ok, "check",
            "Resolved · " + (r.outcome?.label ?: ""), r.resolutionNote ?: "")
    }

    // Before figures exist, only the sales total can be shown. Once they exist, cash at hand is
    // coloured ok only when the difference is exactly zero.
    blocks += B.Tally(if (f == null)
        listOf(B.TallyItem("Sales", Fmt.naira(r.totalSales)))
    else listOf(
        B.TallyItem("Expected cash", Fmt.naira(r.expectedCash)),
        B.TallyItem("Cash at hand", Fmt.naira(f.cashAtHand),
            if (r.difference == 0L) C.ok else C.err),
    ))

    blocks += if (f == null) null else B.Kv(listOf(
        B.KvRow("Total sales", Fmt.naira(r.totalSales)),
        B.KvRow("Cash deposit", Fmt.naira(f.cashDeposit)),
        B.KvRow("POS deposit", Fmt.naira(f.posDeposit)),
        B.KvRow("Bank payments", Fmt.naira(f.bankPayments)),
        B.KvRow("Credit sales", Fmt.naira(f.creditSales)),
        B.KvRow("Expenses", Fmt.naira(f.expenses)),
        B.KvRow("Expected cash at hand", Fmt.naira(r.expectedCash)),
        B.KvRow("Cash at hand", Fmt.naira(f.cashAtHand)),
        B.KvRow("Difference", gapText(r.difference)),
    ))

    blocks += f?.expenseNote?.takeIf { it.isNotBlank() }?.let {
        B.Text("Expenses", it)
    }

    // The credit they booked, resolved to the records that carry their payments.
    val credit = r.creditSaleIds.mapNotNull { data.creditById[it] }
    // Credit sale ids with no entry in local data are dropped by mapNotNull, so the menu lists
    // only sales that can be opened.
    blocks += if (credit.isEmpty()) null else B.Menu(credit.map { c ->
        MenuItem(icon = "card", title = creditTitle(c),
            sub = "${c.id} · ${Fmt.naira(c.balance)} still owed",
            iconBg = C.brand50, iconFg = C.brandInk, pill = creditPill(c),
            onTap = { st.push("credit", "id" to c.id) })
    })

    blocks += r.resolutionNote?.takeIf { it.isNotBlank() }?.let {
        B.Text(
            "Resolution remark" +
                    (if (r.resolvedBy != null) " · ${r.resolvedBy}" else ""), it)
    }

    blocks += B.Kv(listOf(
        B.KvRow("Shop", L(r.locationId)),
        B.KvRow("Sales period", periodText(r)),
        B.KvRow("Sales uploads", r.uploadIds.joinToString(" · "), mono = true),
    ))

    blocks += B.Timeline("History", r.history.map {
        B.TimelineItem(it.text, Dates.relative(it.at))
    })

    // Only an open discrepancy gives Admin something to do from here.
    val foot = if (isAdmin && r.status == FinanceStatus.DISCREPANCY)
        // The Resolve button appears only for Admin on an open discrepancy. Every other role and
        // status gets no foot.
        Foot(FootBtn("Resolve", { resolveFinance(r) })) else null

    return Screen(
        eyebrow = r.id,
        headline = L(r.locationId) + " · " + periodText(r),
        foot = foot,
        body = Body.Blocks(blocks.filterNotNull()),
        load = readOnOpen("fin:" + r.id),
    )
}

/**
 * The cashier's daily figures form. Financial records come from Sales records
 * and the daily figures entered by the Cashier. The expected cash comes from
 * [FinanceRules], and the figures on screen are the ones submitted.
 */
private fun S.financeForm(r: FinanceRecord): Screen {
    // A blank field gives null, and so does text that Fmt.parseNaira can't read. Callers tell the
    // two apart by also checking the raw text.
    fun amt(name: String): Long? =
        ds(name).takeIf { it.isNotBlank() }?.let { Fmt.parseNaira(it) }

    // Lists the keys whose text is present but unreadable. A blank field is not bad here; it just
    // counts as zero below.
    val bad = listOf("cash", "pos", "bank", "credit", "exp", "hand")
        .filter { ds(it).isNotBlank() && amt(it) == null }

    // Every blank or unreadable amount counts as 0, so the expected cash and the gap can be worked
    // out from whatever has been entered so far.
    val figures = FinanceFigures(
        cashDeposit = amt("cash") ?: 0,
        posDeposit = amt("pos") ?: 0,
        bankPayments = amt("bank") ?: 0,
        creditSales = amt("credit") ?: 0,
        expenses = amt("exp") ?: 0,
        expenseNote = ds("expNote").trim(),
        cashAtHand = amt("hand") ?: 0,
    )
    // This is recomputed each time the screen is built, so the summary follows every edit. By the
    // formula in the note below, total sales of 100,000 minus cash 40,000, POS 30,000, bank
    // 10,000, credit 5,000 and expenses 5,000 gives an expected cash at hand of 10,000.
    val expected = FinanceRules.expectedCash(r.totalSales, figures)
    // Cash at hand is read separately because a blank field must count as missing, not as a count
    // of zero.
    val handDone = amt("hand") != null
    // This is cash counted minus cash expected. Counting 8,000 against an expected 10,000 gives
    // −2,000, which gapText reads as short.
    val gap = figures.cashAtHand - expected

    // Only the first problem is reported, in this order: unreadable amounts, then missing cash at
    // hand, then expenses without a note. An empty string means the figures may be submitted.
    val err = when {
        bad.isNotEmpty() -> "Enter amounts as numbers."
        !handDone -> "Enter the cash you have at hand."
        figures.expenses > 0 && figures.expenseNote.isEmpty() -> "Say what the expenses were for."
        else -> ""
    }

    /** A naira entry field, marked wrong when its figure doesn't read as a number or the cash at hand is missing. */
    fun money(label: String, key: String, hint: String): B.Input = B.Input(
        label, ds(key), hint, { st.setD(key to it) },
        keyboard = KeyboardType.Decimal,
        error = showErr && (key in bad || key == "hand" && !handDone),
    )

    val body = mutableListOf<B>(
        B.Tally(listOf(B.TallyItem("Total sales", Fmt.naira(r.totalSales)))),
        B.Note(
            "Total sales come from the sales upload. Payments from debtors aren't " +
                "part of these figures: record them under Credit, on the day they're paying for."),
        B.Head("Deposits and payments"),
        money("Cash deposit (₦)", "cash", "Cash paid into the bank"),
        money("POS deposit (₦)", "pos", "Card payments on the POS"),
        money("Bank payments (₦)", "bank", "Transfers received"),
        B.Head("Expenses"),
        money("Expenses (₦)", "exp", "Paid out of the takings"),
        B.TextArea(
            label = "What were the expenses for?",
            opt = if (figures.expenses > 0) "Required" else "Optional",
            value = ds("expNote"),
            placeholder = "e.g. Diesel for the generator",
            onChange = { st.setD("expNote" to it) },
            error = showErr && figures.expenses > 0 && figures.expenseNote.isEmpty(),
        ),
        B.Head("Credit sales"),
        money("Credit sales (₦)", "credit", "Total sold today, to be paid later"),
        B.Note(
            "When customers pay, record it under Credit, against this day's credit sales."),
        B.Head("Cash at hand"),
        money("Cash at hand (₦)", "hand", "Count the cash you have and enter it"),
    )

    // The comparison shows only once cash at hand is entered and every amount reads. Until then a
    // half-filled form would show a misleading gap.
    if (handDone && bad.isEmpty()) {
        body += B.Kv(listOf(
            B.KvRow("Expected cash at hand", Fmt.naira(expected)),
            B.KvRow("Cash at hand", Fmt.naira(figures.cashAtHand)),
            B.KvRow("Difference", gapText(gap)),
        ))
        // A gap doesn't block submitting: it is recorded as a discrepancy.
        body += if (gap == 0L) {
            B.Banner(Tone.ok, "check", "In balance",
                "The figures add up to the sales.")
        } else {
            B.Banner(Tone.err, "alert", gapText(gap),
                "Submitting records a financial discrepancy. You and Admin are " +
                    "told, and only Admin can resolve it.")
        }
    }

    body += B.Note(
        "Expected cash at hand = total sales − (cash deposit + POS deposit + " +
            "bank payments + credit sales + expenses).")

    // Submitting always goes through a confirm dialog whose wording depends on the gap. The
    // figures, expected cash and gap it captures are the ones computed for this build of the
    // screen, so what the dialog states is what gets submitted.
    fun submit() {
        val exact = gap == 0L
        st.dialog(DialogModel(
            icon = if (exact) "check" else "alert",
            tone = if (exact) Tone.brand else Tone.warn,
            title = if (exact) "Submit the figures?" else "Cash at hand is ${gapText(gap)}",
            body = (if (exact)
                "They balance with ${Fmt.naira(r.totalSales)} of sales."
            else
                "Submitting records a financial discrepancy of ${gapText(gap)}. " +
                    "You and Admin are told, and only Admin can resolve it.") +
                " The figures can't be changed afterwards.",
            actions = listOf(
                DialogAction("Submit", "p") { st.dialog(null); submitFinance(r, figures, expected, gap) },
                DialogAction("Check Again", "s") { st.dialog(null) },
            ),
        ))
    }

    // The error line under the button shows when showErr is set. It also shows without a submit
    // attempt once cash at hand is in and something is still missing.
    return Screen(
        eyebrow = "Daily Figures",
        headline = L(r.locationId) + " · " + periodText(r),
        foot = Foot(FootBtn("Submit Figures", ifOk(err.isEmpty(), ::submit), err.isNotEmpty()),
            // Once the cash at hand is in, what's still missing shows without
            // waiting for a submit attempt.
            err = if (showErr || err.isNotEmpty() && handDone) err else ""),
        body = Body.Blocks(body),
        load = readOnOpen("fin:" + r.id),
    )
}

/**
 * Queues the figures together with the credit sale they open, so the record
 * and its credit sale go out in one operation. A gap is recorded as a
 * discrepancy, not refused.
 */
private fun S.submitFinance(
    r: FinanceRecord, f: FinanceFigures, expected: Long, diff: Long,
) {
    // One timestamp serves both the credit sale's creation and the record's submission, so the two
    // agree. A credit sale is opened only when creditSales is above zero, and it is dated
    // periodTo, the last day of the record's period.
    val at = java.time.Instant.now().toString()
    val by = me?.name ?: ""

    // The cashier said they sold on credit: that's a credit sale, owing from the
    // start.
    val credit = if (f.creditSales > 0) CreditSale(
        id = st.tempId("CRS"),
        locationId = r.locationId,
        recordId = r.id,
        date = r.periodTo,
        amount = f.creditSales,
        createdAt = at,
        createdBy = by,
        history = listOf(event("Sold on credit · ${Fmt.naira(f.creditSales)} · from ${r.id}")),
    ) else null

    // Any nonzero difference, short or over, makes the record a discrepancy. creditSaleIds is
    // empty when no credit sale was opened.
    val updated = r.copy(
        status = if (diff == 0L) FinanceStatus.BALANCED else FinanceStatus.DISCREPANCY,
        figures = f,
        expectedCash = expected,
        difference = diff,
        creditSaleIds = listOfNotNull(credit).map { it.id },
        submittedAt = at,
        submittedBy = by,
        history = r.history + event("Figures entered by $by · ${gapText(diff).lowercase()}"),
    )

    // One request id is both the op's idempotency key and the done screen's requestId, which ties
    // that screen to this exact op.
    val requestId = UUID.randomUUID().toString()
    // The updated record and the new credit sale travel in the same op's effects, with the
    // record's id as tempId. That tempId is what financeScreen checks to decide on its Waiting to
    // sync banner.
    st.enqueue(
        type = OpKind.FINANCE_SUBMIT,
        payload = apiJson.encodeToJsonElement(FinanceSubmit.serializer(), FinanceSubmit(
            recordId = r.id,
            cashDeposit = f.cashDeposit, posDeposit = f.posDeposit,
            bankPayments = f.bankPayments, expenses = f.expenses, expenseNote = f.expenseNote,
            cashAtHand = f.cashAtHand, creditSales = f.creditSales,
        )),
        effects = Effects(financeRecords = listOf(updated), creditSales = listOfNotNull(credit)),
        summary = "Figures for ${periodText(r)}",
        tempId = r.id,
        idempotencyKey = requestId,
    )

    // The done screen repeats the dialog's split: a zero difference is a success, and anything
    // else is a warning that a discrepancy was recorded.
    val exact = diff == 0L
    st.done(Done(
        kind = if (exact) "check" else "alert",
        tone = if (exact) Tone.ok else Tone.warn,
        title = if (exact) "Figures balanced" else "Discrepancy recorded",
        text = if (exact)
            "${L(r.locationId)}'s figures for ${periodText(r)} add up."
        else
            "Cash at hand is ${gapText(diff)}. Admin has been told and will resolve it.",
        detail = listOf(
            B.KvRow("Total sales", Fmt.naira(r.totalSales)),
            B.KvRow("Expected cash at hand", Fmt.naira(expected)),
            B.KvRow("Cash at hand", Fmt.naira(f.cashAtHand)),
            B.KvRow("Credit sales", Fmt.naira(f.creditSales)),
        ),
        nextRef = "fin",
        requestId = requestId,
        objectId = r.id,
    ))
}

/** Record the Admin's decision on a discrepancy and why it was made. */
private fun S.resolveFinance(r: FinanceRecord) {
    // FinanceRules picks the outcomes offered from the difference alone.
    val outcomes = FinanceRules.outcomes(r.difference)
    // Resolving takes two sheets: first pick an outcome by name, then enter a remark. The first{}
    // lookup finds the outcome because the picked name comes from this same list. The remark must
    // not be blank and is trimmed, then saved with the outcome, resolver and time in one op. No
    // idempotency key is passed, so the enqueue wrapper makes a fresh one.
    st.sheet(SheetSpec.Opts(
        title = "Resolve ${r.id}",
        sub = gapText(r.difference) + " · " + periodText(r),
        options = outcomes.map { SheetSpec.Opt(it.name, it.label) },
        null,
        onPick = { name ->
            val outcome = outcomes.first { it.name == name }
            st.sheet(SheetSpec.Text(
                title = outcome.label,
                sub = "${r.id} · ${gapText(r.difference)}",
                label = "Resolution remark",
                value = "",
                placeholder = "What happened?",
                KeyboardType.Text,
                saveLabel = "Resolve",
                validate = { if (it.isBlank()) "Add a resolution remark." else null },
                onSave = { text ->
                    val note = text.trim()
                    val updated = r.copy(
                        status = FinanceStatus.RESOLVED,
                        outcome = outcome,
                        resolutionNote = note,
                        resolvedAt = java.time.Instant.now().toString(),
                        resolvedBy = me?.name,
                        history = r.history + event(
                            "Resolved as ${outcome.label.lowercase()} by ${me?.name} · $note"),
                    )
                    st.enqueue(
                        type = OpKind.FINANCE_RESOLVE,
                        payload = apiJson.encodeToJsonElement(FinanceResolve.serializer(),
                            FinanceResolve(r.id, outcome, note)),
                        effects = Effects(financeRecords = listOf(updated)),
                        summary = "Resolve ${r.id}",
                        tempId = r.id,
                    )
                    st.sheet(null)
                    st.toast("${r.id} resolved as ${outcome.label.lowercase()}")
                }))
        }))
}

fun S.creditListScreen(): Screen {
    val root = ui.stack.size == 1
    // Defaults to Owing, so the tab opens on what is still owed. Paid covers a balance of zero or
    // below, and any other value shows all.
    val f = vs("crF", "Owing")
    val all = data.creditSales
    val owing = all.filter { it.balance > 0 }
    val weekStart = Dates.weekStart(today())
    val weekStartAt = Dates.startOf(weekStart)
    // Paid this week adds every payment on any credit sale, owing or not, made at or after the
    // start of the current week. The status filter does not affect it.
    val paidOn = all.flatMap { it.payments }
        .filter { !Instant.parse(it.at).isBefore(weekStartAt) }
    val paid = paidOn.sumOf { it.amount }

    val shown = when (f) {
        "Owing" -> owing
        "Paid" -> all.filter { it.balance <= 0 }
        else -> all
    }

    val body = mutableListOf<B>()
    if (root) body += B.H1("Credit Sales")
    // Owed sums the remaining balances, not the original amounts, and turns red while anything is
    // still owed.
    body += B.Tally(listOf(
        B.TallyItem("Owed", Fmt.naira(owing.sumOf { it.balance }),
            if (owing.isNotEmpty()) C.err else C.text),
        B.TallyItem("Paid this week", Fmt.naira(paid), C.ok),
    ))
    body += B.ChipRow(listOf("Owing", "Paid", "All").map { label ->
        Chip(label, f == label) { st.setV("crF" to label) }
    })
    body += if (shown.isEmpty()) B.Empty("card",
        if (f == "Owing") "Nothing owed" else "No credit sales",
        "Each day's credit sales come from the cashier's figures.")
    else B.Rows(null, rows = shown.map { creditRow(it) })

    return if (root) Screen(big = true, body = Body.Blocks(body))
    else Screen(eyebrow = "Credit Sales",
        headline = "Goods taken on credit and their payments", body = Body.Blocks(body))
}

fun S.creditScreen(): Screen {
    val c = data.creditById[top.arg("id") ?: ""]
        ?: return Screen(eyebrow = "Credit sale", body = Body.Blocks(listOf(
            B.Empty("card", "Credit sale not found", "It may still be syncing."))))
    // The same pendingIds test also gates canPay below, so the banner's promise matches when the
    // button appears.
    val synced = c.id !in data.pendingIds
    val blocks = mutableListOf<B?>()
    blocks += if (!synced) B.Banner(Tone.neutral, "cloudOff", "Waiting to sync",
            "Payments can be recorded once it has synced.") else null
    blocks += B.Status(type = "Credit sales",
        time = L(c.locationId) + " · recorded " + Dates.relative(c.createdAt),
        pill = creditPill(c))
    blocks += B.Head(creditTitle(c))
    blocks += B.Tally(listOf(
        B.TallyItem("Paid", Fmt.naira(c.paid), C.ok),
        B.TallyItem("Owed", Fmt.naira(c.balance),
            if (c.balance > 0) C.err else C.text),
    ))

    blocks += B.Kv(listOf(
        B.KvRow("Sold on credit", Fmt.naira(c.amount)),
        B.KvRow("Shop", L(c.locationId)),
        B.KvRow("Sales day", Dates.dayLabelYear(LocalDate.parse(c.date))),
        B.KvRow("Daily figures", c.recordId ?: "", mono = true),
        B.KvRow("Recorded by", c.createdBy),
    ))

    // Payments are sorted by their at text, newest first. A blank note adds nothing to the title
    // line.
    blocks += if (c.payments.isEmpty())
        B.Note("No payments yet.")
        else B.Timeline("Payments",
            // Newest first.
            c.payments.sortedByDescending { it.at }
                .map { p ->
                    B.TimelineItem(
                    title = Fmt.naira(p.amount) + " · " + p.method.label +
                        " · " + p.by + if (p.note.isBlank()) "" else " · " + p.note,
                    sub = Dates.relative(p.at)
                )
            })

    blocks += B.Timeline("History", c.history.map {
        B.TimelineItem(it.text, Dates.relative(it.at))
    })

    // Only a cashier of the sale's shop records payments, and only once it has synced.
    val canPay = isCashier && c.balance > 0 && c.id !in data.pendingIds &&
        c.locationId in (me?.locations ?: emptyList())

    // The button needs all four conditions: the cashier role, something still owed, the sale
    // synced, and the sale's shop among the cashier's own shops.
    val foot = if (canPay) Foot(FootBtn("Record Payment", { startCreditPayment(c) })) else null

    return Screen(
        eyebrow = c.id,
        headline = creditTitle(c),
        foot = foot,
        body = Body.Blocks(blocks.filterNotNull()),
        load = readOnOpen("crs:" + c.id),
    )
}

/** Seed the payment screen's draft with the whole balance, paid in cash. */
private fun S.startCreditPayment(c: CreditSale) {
    // The draft starts with the whole balance as the amount and cash as the method, so clearing
    // the debt in full needs no typing. Setting showErr to false keeps field errors hidden.
    st.go(ui.stack + Route("cpay", mapOf("id" to c.id)), d = mapOf(
        "payAmt" to Fmt.nairaField(c.balance),
        "payMethod" to "CASH",
        "payNote" to "",
        "showErr" to false,
    ))
}

fun S.creditPaymentScreen(): Screen {
    val c = data.creditById[top.arg("id") ?: ""]
        ?: return Screen(eyebrow = "Record Payment", body = Body.Blocks(listOf(
            B.Empty("card", "Credit sale not found", "It may still be syncing."))))
    // A blank amount becomes null before parsing, so blank and unreadable text both end up as a
    // null amount.
    val amtText = ds("payAmt").ifBlank { null }
    val amount = amtText?.let { Fmt.parseNaira(it) }
    // A stored method name that matches no entry falls back to cash.
    val method = PaymentMethod.entries.firstOrNull { it.name == ds("payMethod") }
        ?: PaymentMethod.CASH
    // A zero, negative, blank or unreadable amount asks for an amount, and more than the balance
    // is refused. With 5,000 owed, an entry of 6,000 is rejected while 5,000 clears the sale.
    val err = when {
        amount == null || amount <= 0 -> "Enter the amount paid."
        amount > c.balance -> "Only ${Fmt.naira(c.balance)} is still owed."
        else -> ""
    }

    fun save() {
        // err is empty only when the amount is non-null, above zero and no more than the balance.
        // This !! relies on save running only in that case.
        val amt = amount!!
        // The new payment is appended, so payments.last() below is its id. The history line uses
        // the balance from before this payment: paying 2,000 of 5,000 records 3,000 still owed.
        val updated = c.copy(
            payments = c.payments + CreditPayment(
                id = UUID.randomUUID().toString(),
                at = java.time.Instant.now().toString(),
                amount = amt,
                method = method,
                by = me?.name ?: "",
                note = ds("payNote").trim(),
            ),
            history = c.history + event(
                "${Fmt.naira(amt)} paid by ${method.label.lowercase()} · " +
                    (if (c.balance - amt == 0L) "fully paid"
                     else Fmt.naira(c.balance - amt) + " still owed")),
        )

        // Unlike the figures submit, this passes no idempotency key, so the wrapper gives the op a
        // fresh one.
        st.enqueue(
            type = OpKind.CREDIT_PAYMENT,
            payload = apiJson.encodeToJsonElement(CreditPaymentRecord.serializer(),
                CreditPaymentRecord(c.id, updated.payments.last().id, amt, method,
                    ds("payNote").trim())),
            effects = Effects(creditSales = listOf(updated)),
            summary = "Payment on the ${creditTitle(c).replaceFirstChar { it.lowercase() }}",
            tempId = c.id,
        )
        // The toast works out the remaining amount the same way as the history line, from the
        // balance before the payment.
        st.pop()
        st.toast(if (c.balance - amt == 0L) creditTitle(c) + " fully paid"
            else Fmt.naira(c.balance - amt) + " still owed")
    }

    // The errors under the button and on the amount field show only while showErr is set.
    return Screen(
        eyebrow = "Record Payment",
        headline = creditTitle(c) + " · " + c.id,
        foot = Foot(FootBtn("Record Payment", ifOk(err.isEmpty(), ::save), err.isNotEmpty()),
            err = if (showErr) err else ""),
        body = Body.Blocks(listOfNotNull<B>(
            B.Tally(listOf(
                B.TallyItem("Owed", Fmt.naira(c.balance), C.err),
                B.TallyItem("On credit", Fmt.naira(c.amount)))),
            B.Input("Amount paid (₦)", ds("payAmt"), "e.g. 1,000",
                { st.setD("payAmt" to it) }, KeyboardType.Decimal,
                error = showErr && err.isNotEmpty()),
            B.Seg(PaymentMethod.entries.map { m ->
                B.SegItem(m.label, m == method) { st.setD("payMethod" to m.name) }
            }, "How they paid"),
            B.TextArea("Note", "Optional", ds("payNote"),
                "e.g. Who paid", { st.setD("payNote" to it) }),
            if (err.isEmpty()) B.Note(if (amount == null || amount == c.balance) "This clears the day's credit sales."
                else Fmt.naira(c.balance - amount) + " will still be owed.") else null,
            // A credit payment settles the credit sale, not the day's record it came from.
            B.Note("It's recorded on these credit sales only, not in any day's figures."),
        )),
    )
}

// Finance's own argument names for the shared models: the eyebrow is the title and the headline
// the subtitle; a big root list has no app bar and shows the tabs.
private fun Screen(eyebrow: String = "", headline: String = "", big: Boolean = false,
                   foot: Foot? = null, body: Body, load: Load? = null) =
    Screen(title = eyebrow, sub = headline, appBar = !big, tabs = big, foot = foot, body = body, load = load)

/**
 * Maps this file's argument names onto the shared row: the pill becomes status, the title becomes
 * route, the amount becomes qty and the detail becomes type. The time, pending flag and click
 * handler go to time, waiting and onTap.
 */
private fun TxRow(id: String, pill: Pill, title: String, amount: String, detail: String, cond: Pill?,
                  at: String, pending: Boolean, onClick: () -> Unit) =
    TxRow(id = id, status = pill, route = title, qty = amount, type = detail, cond = cond, time = at,
        waiting = pending, onTap = onClick)

/** The idempotency key is the op's client id. */
private fun Store.enqueue(type: String, payload: JsonElement, effects: Effects, summary: String,
                          tempId: String? = null, idempotencyKey: String = UUID.randomUUID().toString()) =
    enqueue(kind = type, body = payload, effects = effects, label = summary, tempId = tempId, clientId = idempotencyKey)

/** nextRef is the record the done screen opens; the op's client id and the record's id come along. */
private fun Done(kind: String, tone: Tone, title: String, text: String, detail: List<B.KvRow>,
                 nextRef: String, requestId: String, objectId: String) =
    Done(icon = kind, tone = tone, title = title, sub = text, tempId = objectId, clientId = requestId,
        rows = detail, record = nextRef)
