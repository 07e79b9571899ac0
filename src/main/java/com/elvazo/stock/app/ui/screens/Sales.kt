/*
 * Builds the sales-upload screens and the stock report screens as extension functions on S. An
 * upload keeps its flow state in the route's d map ("stage", "loc", "file", "err", "showErr"). The
 * stage moves from pick to checking, and then either to failed or to the review screen of the new
 * upload. Each server reply is cached in view state under "upload:<id>" and weighed against synced
 * data by seq. Reports go through reportLoad, which stores the result together with the key it was
 * fetched for, plus busy and error flags, under a prefix. reportState then chooses the loading,
 * error or updating block, and each screen shows a cached result only when its stored key matches
 * the current location and period.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.graphics.Color
import com.elvazo.stock.api.BalanceReportResponse
import com.elvazo.stock.api.ReconciliationResponse
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.ApiException
import com.elvazo.stock.app.core.OfflineException
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Load
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.app.ui.TxRow
import com.elvazo.stock.format.Dates
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.SaleCategory
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.UploadStatus
import com.elvazo.stock.sales.Csv
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Heading and explanation pairs shown by B.Rules on both the picker stage and the failed stage, so
 * the same guidance appears after a failed read.
 */
private val uploadRules = listOf(
    "Row 1" to "Column headings, in any order.",
    "Product Code" to "Matched to the product list first, e.g. EL-002.",
    "Product Name" to "Used when there is no code. “Product Description” also works. Capitals and spaces are ignored.",
    "POS reports" to "“Sales By Product” reports are read as-is, as PDF or Excel: title rows, date rows and totals are ignored, and Gross is kept as the sales value.",
    "PDF files" to "Use the PDF saved from the POS. A scan or photo of a printed report can’t be read.",
    "Quantity Sold / Qty" to "Whole number in the product’s own unit (cartons or packets).",
    "Repeated rows" to "Added together for the same product.",
    "Skipped rows" to "Unknown or inactive products, and blank, zero or non-number quantities. Listed in the review.",
)

// ── upload ──────────────────────────────────────────────────────────────

fun S.startUpload(loc: String? = null) {
    // Only shops can take a sales upload, so every candidate location is checked against this
    // list.
    val shops = data.shops()
    // The shop is chosen in order: the given loc, then the view-state "aLoc", then the only shop.
    // With two shops and no match the result is "", and the user must pick one before a file is
    // accepted.
    val preLoc = loc?.takeIf { it in shops } ?: vs("aLoc").takeIf { it in shops }
        ?: shops.singleOrNull().orEmpty()
    // Pushes "up" onto the current stack and resets every flow field, so a file name or error from
    // an earlier attempt does not carry over.
    st.go(
        ui.stack + Route("up"),
        d = mapOf("flow" to "up", "stage" to "pick", "loc" to preLoc, "file" to "", "err" to "", "showErr" to false),
    )
}

/**
 * Builds a two-row CSV whose headings match the rules above. The sample row uses the first active
 * product, or fixed values when there are none, and today's date as dd/MM/yyyy.
 */
private fun S.templateButton() = B.Btn("Download Template", "secondary", "receive") {
    val p = data.activeProducts().firstOrNull()
    val csv = Csv.format(listOf(
        listOf("Product Code", "Product Name", "Quantity Sold", "Date"),
        listOf(p?.code ?: "EL-001", p?.name ?: "7 To 7*24", "12", Dates.today().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))),
    ))
    st.saveFile("Sales template.csv", "text/csv", ("\uFEFF" + csv).toByteArray(Charsets.UTF_8))
}

fun S.uploadScreen(): Screen {
    val shops = data.shops()
    val aLoc = ds("loc")
    val stage = ds("stage").ifEmpty { "pick" }
    // Takes the first applied upload for this shop in data.uploads order, so "last" depends on how
    // that list is ordered.
    val last = data.uploads.firstOrNull { it.locationId == aLoc && it.status == UploadStatus.APPLIED }
    val subtitle = if (aLoc.isEmpty()) "Choose the shop" else L(aLoc)

    // Only "checking" and "failed" have their own layouts. "pick", an empty stage and any other
    // value all show the file picker.
    return when (stage) {
        "checking" -> Screen(
            "Upload Sales File", subtitle,
            body = Body.Blocks(listOf(B.Loading("Reading ${ds("file")}…", "Nothing changes until you review it.")))
        )
        "failed" -> Screen(
            "Upload Sales File", subtitle,
            foot = Foot(FootBtn("Choose Another File", {
                // Returns to the picker and clears the message; the chosen shop and file name stay
                // in d.
                st.setD("stage" to "pick", "err" to "")
            })),
            body = Body.Blocks(listOf(
                B.Banner(Tone.err, "alert", "File couldn’t be read", ds("err")),
                templateButton(),
                B.Rules("How the file is read", uploadRules),
            ))
        )
        else -> {
            // A file can only be picked once a shop is chosen; otherwise showErr marks the shop
            // field as missing.
            val pick: () -> Unit = {
                if (aLoc.isEmpty()) st.setD("showErr" to true)
                else st.pickFile("sales") { name, bytes -> sendSalesFile(aLoc, name, bytes) }
            }
            // With more than one shop a Select is shown, and the last upload appears as a separate
            // Note. With one shop or none the location is fixed, and the last upload goes into its
            // caption.
            Screen(
                "Upload Sales File", subtitle,
                body = Body.Blocks(listOfNotNull<B>(
                    B.Banner(Tone.info, "info", "Review comes first",
                        "The system reads the file and shows a review. Inventory only changes when you tap Update Inventory."),
                    if (shops.size > 1) B.Select("Sales point", if (aLoc.isEmpty()) "" else L(aLoc),
                        "Choose the shop", showErr && aLoc.isEmpty(), {
                            // Picking a shop only updates "loc" in d; the last-upload lookup
                            // follows on the next render.
                            locationSheet("Sales point", shops, aLoc,
                                "Sales files are uploaded for one shop at a time") { st.setD("loc" to it) }
                        })
                    else B.Fixed("Sales point", L(aLoc).ifEmpty { "No shop yet" },
                        if (last == null) "No sales uploaded yet" else "Last upload: ${last.id} · ${last.period}"),
                    if (shops.size > 1 && last != null)
                        B.Note("Last upload for ${L(aLoc)}: ${last.id} · ${last.period}") else null,
                    B.FilePick(pick),
                    templateButton(),
                    B.Rules("How the file is read", uploadRules),
                ))
            )
        }
    }
}

/**
 * Runs when the picker returns a file. The stage is set to checking before the IO block starts, so
 * the loading screen shows while the server reads the file.
 */
private fun S.sendSalesFile(loc: String, name: String, bytes: ByteArray) {
    st.setD("stage" to "checking", "file" to name)
    st.io {
        try {
            // The server returns the parsed upload under review; nothing is deducted at this
            // point.
            val u = st.c.api.uploadSales(bytes, name, loc)
            // Caching the reply lets the review screen open before sync brings the upload into
            // data.uploads.
            st.setV("upload:${u.id}" to u)
            st.c.sync.syncNow()
            // Leave the upload screens and open the review of the new upload.
            val current = st.ui().stack
            // Drops the "up" routes at the top. For example, [home, uploads, up] gives cut 1, so
            // the base is [home, uploads].
            val cut = current.indexOfLast { it.s != "up" }
            // If every route is "up", cut is -1 and take(0) is empty, so a default stack ending in
            // the uploads list is used.
            val base = current.take(cut + 1).ifEmpty { listOf(Route("amore"), Route("uploads")) }
            st.go(base + Route("upd", mapOf("id" to u.id)), d = emptyMap())
        } catch (e: ApiException) {
            // A server rejection stays on the upload screen with the server's message shown in the
            // failed stage.
            st.setD("stage" to "failed", "err" to e.error.message)
        } catch (e: OfflineException) {
            // Offline returns to the picker rather than the failed stage, since the file was never
            // read.
            st.setD("stage" to "pick")
            st.errorDialog("You're offline",
                "Uploading sales needs a connection to the server. Try again when you're back online.")
        }
    }
}

/**
 * Lists every synced upload. The subtitle names the shop only when exactly one exists.
 */
fun S.uploadsScreen(): Screen {
    val only = data.shops().singleOrNull()
    val subtitle = if (only == null) "All shops" else L(only)
    return Screen(
        "Sales Uploads", subtitle,
        foot = Foot(FootBtn("Upload Sales File", { startUpload(null) })),
        body = Body.Blocks(listOf(
            B.Note("Every upload keeps its original file, the review and who updated inventory."),
            if (data.uploads.isEmpty()) B.Empty("upload", "No sales uploaded yet",
                "Upload the POS “Sales By Product” export to deduct sold stock.")
            else B.Menu(data.uploads.map { u ->
                val waiting = u.status == UploadStatus.REVIEW
                // The caption shows the id, the shop, and the period, or the upload day when the
                // period is empty, followed by the status. Uploads still under review get the info
                // colours.
                MenuItem(
                    "file", u.fileName,
                    "${u.id} · ${L(u.locationId)} · ${u.period.ifEmpty { Dates.relativeDay(u.uploadedAt) }} · " +
                        when (u.status) {
                            UploadStatus.APPLIED -> "Inventory updated"
                            UploadStatus.REVIEW -> "Waiting for review"
                            UploadStatus.DISCARDED -> "Discarded"
                        },
                    if (waiting) C.infoBg else C.brand50,
                    if (waiting) C.info else C.brandInk,
                ) { st.push("upd", "id" to u.id) }
            }),
        ))
    )
}

/** The newer of the synced upload and the copy stored by the last action. */
private fun S.upload(id: String): SalesUpload? {
    val local = data.uploads.firstOrNull { it.id == id }
    // The cached copy wins only when its seq is strictly greater. For example, cached seq 4
    // against synced seq 3 picks the cached copy, while equal seq keeps the synced one.
    val direct = vAny("upload:$id") as SalesUpload?
    return if (direct != null && (local == null || direct.seq > local.seq)) direct else local ?: direct
}

/**
 * Sends apply or discard for one upload and caches the returned copy, so the screen shows the new
 * status at once. It then closes the dialog, starts a sync and shows the done toast, in that
 * order, inside st.online under the busy label.
 */
private fun S.uploadAction(u: SalesUpload, action: String, busy: String, done: String) {
    st.online(busy) {
        val out = st.c.api.uploadAction(u.id, action)
        st.setV("upload:${u.id}" to out)
        st.dialog(null)
        st.c.sync.syncNow()
        st.toast(done)
    }
}

fun S.uploadDetailScreen(): Screen {
    val id = top.arg("id").orEmpty()
    // A missing upload gets a placeholder screen, since it may not have synced yet and no cached
    // reply exists.
    val u = upload(id) ?: return Screen(id,
        body = Body.Blocks(listOf(B.Empty("file", "Upload not found", "It may still be syncing.")))
    )
    val review = u.status == UploadStatus.REVIEW
    val loc = L(u.locationId)

    // Under review the shop's current good stock is used; afterwards the figure kept on the line.
    fun available(pid: String, cached: Long?) = if (review) data.qty(u.locationId, pid, Condition.GOOD) else cached
    // Largest quantities come first, both in the comparison table and in the shortfall banner.
    val lines = u.lines.sortedByDescending { it.qty }
    // A line is short when its available stock is below the quantity sold. For example, 12 sold
    // against 5 in stock is short. A null available figure never counts as short.
    val short = lines.filter { available(it.productId, it.before)?.let { a -> a < it.qty } == true }
    // tot adds the quantities per product and falls back to "0" when there are no lines.
    val units = tot(lines.map { it.productId to it.qty }, "0")

    // Raw file lines: the heading row, skipped rows and the rest each get their own colour.
    val skippedRows = u.skipped.map { it.row }.toSet()
    // Row numbers start at 1, matching the numbers in u.skipped, so a raw line is marked skipped
    // when its 1-based number is listed there.
    val raw = u.rawPreview.mapIndexed { i, line ->
        val rowNo = i + 1
        B.RawLine(
            if (i == 0) "1" else rowNo.toString(), line.ifEmpty { " " },
            when {
                i == 0 -> Color(0xFF9DB59A)
                rowNo in skippedRows -> Color(0xFFF0A79E)
                else -> Color(0xFFE7EAE4)
            },
        )
    }

    // Confirms before deducting. Only the Update Inventory action sends "apply", and the extra
    // sentence about discrepancies appears only when some line is short.
    val apply = {
        st.dialog(DialogModel(
            "upload", Tone.brand, "Update $loc inventory?",
            "$units will be deducted from $loc as POS sales." +
                if (short.isEmpty()) "" else " Products sold beyond stock raise a discrepancy for the rest.",
            listOf(
                DialogAction("Update Inventory", "p") { uploadAction(u, "apply", "Updating inventory…", "$loc inventory updated") },
                DialogAction("Keep Reviewing", "s") { st.dialog(null) },
            )
        ))
    }
    // Discard only changes the upload's status on the server, through the same uploadAction path
    // as apply.
    val discard = {
        st.dialog(DialogModel(
            "alert", Tone.warn, "Discard this upload?",
            "Inventory stays as it is. The file and review are kept in the upload history as discarded.",
            listOf(
                DialogAction("Discard Upload", "d") { uploadAction(u, "discard", "Discarding…", "Upload discarded") },
                DialogAction("Keep Reviewing", "s") { st.dialog(null) },
            )
        ))
    }
    // Lets an admin match a skipped row by hand. The product sheet is limited to good stock at
    // this shop, and the chosen id is passed with the row number to mapUploadRow.
    fun mapRow(row: Int) {
        st.sheet(SheetSpec.Prod("map", u.locationId, Condition.GOOD) { pid ->
            st.online("Matching row $row…") {
                mapUploadRow(this, u, row, pid)
            }
        })
    }

    // The status enum is matched exhaustively, so adding a status requires a badge here.
    val badge = when (u.status) {
        UploadStatus.APPLIED -> Pill("Inventory updated", Tone.ok)
        UploadStatus.REVIEW -> Pill("Ready to review", Tone.info)
        UploadStatus.DISCARDED -> Pill("Discarded", Tone.neutral)
    }

    // After is the available figure minus the quantity sold. For example, 5 in stock with 12 sold
    // gives -7, which is shown as "0" in the error colour, in line with only in-stock units being
    // deducted.
    val cmpRows = lines.map { l ->
        val a = available(l.productId, l.before)
        val after = a?.minus(l.qty)
        // "(n rows)" is added to the name when several file rows for the same product were added
        // together.
        B.CmpRow(
            P(l.productId).name + if (l.rows.size > 1) " (${l.rows.size} rows)" else "",
            a?.let { n(it) } ?: "—",
            "−${n(l.qty)}",
            if (after == null) "—" else if (after < 0) "0" else n(after),
            if (after != null && after < 0) C.err else C.text,
        )
    }

    // A missing value shows as an empty field.
    val summary = u.value?.let { Fmt.naira(it) }.orEmpty()
    // Only an applied upload gets the green summary, with the relative time of applying and the
    // movement id added when they are present.
    val deductedNow = if (u.status == UploadStatus.APPLIED)
        Tone.ok to ("$units deducted " +
            "${u.appliedAt?.let { Dates.relative(it).lowercase() }.orEmpty()}.${u.docId?.let { " Movement $it." }.orEmpty()}")
    else null

    // The footer exists only while under review and for admins. Its third argument is true when no
    // file row matched any product.
    return Screen(
        u.id, "Sales upload · $loc" + (u.period.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""),
        foot = if (!review || !isAdmin) null else Foot(
            FootBtn("Update Inventory", apply, lines.isEmpty()),
            FootBtn("Discard", discard),
            "${lines.size} products · $loc", "−$units",
        ),
        body = Body.Blocks(listOfNotNull<B>(
            B.Status(u.fileName,
                "Uploaded ${Dates.relative(u.uploadedAt)} by ${u.uploadedBy}", badge),
            B.Tally(listOf(
                B.TallyItem("Rows", u.rowsRead.toString()),
                B.TallyItem("Matched", lines.sumOf { it.rows.size }.toString(), C.ok),
                B.TallyItem("Skipped", u.skipped.size.toString(),
                    if (u.skipped.isNotEmpty()) C.warn else C.text),
                B.TallyItem("Products", lines.size.toString()),
            )),
            B.Kv(listOf(
                B.KvRow("Shop", loc),
                B.KvRow("Sales date", u.period),
                B.KvRow("Sales value (gross)", summary),
                B.KvRow("Units sold", units),
            )),
            deductedNow?.let { (tone, text) -> B.Banner(tone, "check", "$loc inventory updated", text) },
            if (review && short.isNotEmpty()) B.Banner(Tone.err, "alert", "Sold more than recorded stock",
                short.joinToString(" ") { l ->
                    "${P(l.productId).name}: ${n(l.qty)} sold, ${n(available(l.productId, l.before) ?: 0L)} in stock."
                } + " Only what is in stock is deducted, and a discrepancy is raised for the rest. If customers paid in advance, resolve it as Pre-order: the units come off $loc's stock when the stock arrives.")
            else null,
            listOfNotNull(
                u.docId?.let {
                    // The sales record produced by applying links to its transaction screen.
                    MenuItem("file", "Sales record $it", "POS sales deducted by this upload",
                        C.brand50, C.brandInk) { st.push("txn", "id" to it) }
                },
                *u.issueIds.map {
                    // Each issue raised for stock sold beyond the shop's balance links to its
                    // issue screen.
                    MenuItem("flag", "Issue $it", "Sold beyond stock",
                        C.errBg, C.err) { st.push("iss", "id" to it) }
                }.toTypedArray(),
            ).takeIf { it.isNotEmpty() }?.let { B.Menu(it) },
            B.Cmp(listOf(if (review) "In stock" else "Before", "Sold", "After"), cmpRows),
            u.skipped.takeIf { it.isNotEmpty() }?.let {
                // The per-row match action is offered only under review and to admins; otherwise
                // the skipped rows are read-only.
                B.Skips("Skipped rows · not deducted", it.map { s ->
                    B.SkipRow("Row ${s.row}", s.text, s.reason,
                        if (review && isAdmin) ({ mapRow(s.row) }) else null)
                })
            },
            B.RawFile("Uploaded file", "${u.fileName} · ${fileSize(u.size)} · kept with this record",
                raw) {
                // Fetches the stored original through saveUploadOriginal, inside st.online, so it
                // needs a connection.
                st.online("Downloading…") {
                    saveUploadOriginal(this, u)
                }
            },
            B.Timeline("History", listOf(
                B.TimelineItem("Uploaded by ${u.uploadedBy}", Dates.relative(u.uploadedAt)),
                u.appliedAt?.let { B.TimelineItem("Inventory updated by ${u.appliedBy.orEmpty()}", Dates.relative(it)) },
                u.discardedAt?.let { B.TimelineItem("Discarded", Dates.relative(it)) },
            ).filterNotNull()),
        ))
    )
}

/**
 * Uses binary units with integer KB. For example, 1536 gives "1 KB" and 1572864 gives "1.5 MB".
 * Locale.US keeps the decimal point a dot, and zero or a negative size reads as unknown.
 */
private fun fileSize(bytes: Long): String {
    if (bytes <= 0L) return "size unknown"
    if (bytes < 1024L) return "$bytes B"
    if (bytes < 1048576L) return "${bytes / 1024L} KB"
    return String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
}

// ── reports ─────────────────────────────────────────────────────────────

/** The period chosen under [key]: its code, its first day and its last day. */
private fun S.period(key: String, fallback: String): Triple<String, LocalDate, LocalDate> {
    // The week starts at Dates.weekStart(today). "lw" runs from the Monday seven days before to
    // the day before this week starts. Any unknown stored code falls to this week up to today and
    // is returned as "tw".
    val t = today(); val mon = Dates.weekStart(t)
    val wk = vs("${key}Wk", fallback)
    return when (wk) {
        "lw" -> Triple(wk, mon.minusDays(7), mon.minusDays(1))
        "cus" -> {
            // A missing or unparsable stored date falls back to the default, and no check is made
            // that from comes before to.
            val from = runCatching { LocalDate.parse(vs("${key}From")) }.getOrElse { mon.minusDays(7) }
            val to = runCatching { LocalDate.parse(vs("${key}To")) }.getOrElse { t }
            Triple(wk, from, to)
        }
        else -> Triple("tw", mon, t)
    }
}

/**
 * Builds the period tabs for one report key. The custom tab shows the chosen range while it is
 * active.
 */
private fun S.periodSeg(key: String, label: String, fallback: String, tabs: List<String>, title: String, sub: String) =
    run {
        val (wk, from, to) = period(key, fallback)
        val labels = mapOf("tw" to "This week", "lw" to "Last week",
            "cus" to if (wk == "cus") Dates.range(from, to) else "Custom")
        B.Seg(tabs.map { t ->
            B.SegItem(labels.getValue(t), wk == t) {
                if (t == "cus") rangeSheet(title, sub, from, to) { f, e ->
                    st.setV("${key}Wk" to "cus", "${key}From" to f.toString(), "${key}To" to e.toString())
                } else st.setV("${key}Wk" to t)
            }
        }, label)
    }

/** Loads a report into the view state under [prefix], keeping its busy and error flags. */
fun S.reportLoad(prefix: String, key: String, fetch: suspend () -> Any): Load {
    // The Load name includes the prefix, the report key and the retry counter, so changing the
    // location, the period or the counter produces a different Load.
    return Load("$prefix:$key:${vs("${prefix}N")}") {
        // Busy is set and the old error cleared before fetching; a previous result stays visible
        // meanwhile.
        st.setV("${prefix}Busy" to true, "${prefix}Err" to "")
        try {
            val result = fetch()
            // The result and the key it answers are stored together, so a screen can tell whether
            // the cached result is for its current selection.
            st.setV(prefix to result, "${prefix}Key" to key)
        } catch (e: OfflineException) {
            st.setV("${prefix}Err" to "You're offline. This report needs the server.")
        } catch (e: ApiException) {
            st.setV("${prefix}Err" to e.error.message)
        } finally {
            // Busy is cleared on every path, including errors.
            st.setV("${prefix}Busy" to false)
        }
    }
}

/**
 * Order matters. For example, an error is shown only when no matching result exists; with a
 * matching result, a failed refresh falls through to null and the old figures stay. A result for
 * another key shows Loading, and a matching result being refetched shows "Updating…".
 */
fun S.reportState(prefix: String, key: String, what: String): B? {
    val err = vs("${prefix}Err")
    val ready = vs("${prefix}Key") == key
    return when {
        err.isNotEmpty() && !ready -> B.Banner(Tone.err, "alert", "Couldn't load the $what", err)
        !ready -> B.Loading("Loading the $what…")
        vb("${prefix}Busy") -> B.Note("Updating…")
        else -> null
    }
}

/**
 * Decodes the name as a JSON string through the SaleCategory serializer, so only its serialized
 * names match. Any other name gives null.
 */
private fun saleCategoryOf(name: String): SaleCategory? =
    runCatching { apiJson.decodeFromString(SaleCategory.serializer(), "\"$name\"") }.getOrNull()

fun S.reconciliationScreen(): Screen {
    val shops = data.shops()
    // The stored shop is used only while it is still a shop; otherwise the first shop is used, or
    // "" when there are none.
    val loc = vs("recLoc").takeIf { it in shops } ?: shops.firstOrNull().orEmpty()
    val (_, from, to) = period("rec", "tw")
    val reportKey = "$loc:$from:$to"
    // A cached response for another shop or period is ignored, not shown under the new heading.
    val r = (vAny("rec") as ReconciliationResponse?)?.takeIf { vs("recKey") == reportKey }
    val blocks = mutableListOf<B>()

    blocks += if (shops.size > 1) B.Select("Shop", L(loc), "Choose the shop", false, {
        locationSheet("Shop", shops, loc, "Reconcile one shop at a time") { st.setV("recLoc" to it) }
    }) else B.Fixed("Shop", L(loc).ifEmpty { "No shop yet" })
    blocks += periodSeg("rec", "Period", "tw", listOf("tw", "lw", "cus"), "Reconciliation period", "Choose the start and end dates")
    reportState("rec", reportKey, "reconciliation")?.let { blocks += it }
    if (vs("recErr").isNotEmpty() && r == null)
        // Retry appends "1" to the counter string. This changes the Load name, so the report is
        // fetched again.
        blocks += B.Btn("Try Again", "secondary", "sync") { st.setV("recN" to vs("recN") + "1") }
    if (r != null) {
        val rows = r.products
        val counted = rows.filter { it.counted != null }
        // A counted line with a null variance counts as a match.
        val variances = counted.count { (it.variance ?: 0L) != 0L }
        // With counts in the period the tally shows matches and variances. Without counts it shows
        // received and sold, where sold includes sales not yet deducted.
        blocks += if (counted.isNotEmpty()) B.Tally(listOf(
            B.TallyItem("Products", rows.size.toString()),
            B.TallyItem("Match", (counted.size - variances).toString(), C.ok),
            B.TallyItem("Variance", variances.toString(), if (variances > 0) C.err else C.text))
        ) else B.Tally(listOf(
            B.TallyItem("Products", rows.size.toString()),
            B.TallyItem("Received", n(rows.sumOf { it.inQty }), C.ok),
            B.TallyItem("Sold", n(rows.sumOf { it.sold + it.pendingSold }), C.err),
        ))
        // Open issues come first, labelled from the synced issue when present, followed by the
        // sales files behind the figures.
        val menu = r.openIssueIds.map { id ->
            val i = data.issueById[id]
            MenuItem("flag", "Open $id", i?.let { issueTypeLabel(it) } ?: "Discrepancy",
                C.errBg, C.err) { st.push("iss", "id" to id) }
        }.plus(r.uploadIds.map { id ->
            MenuItem("file", "Sales file $id", "Source of the “Sold” figures",
                C.brand50, C.brandInk) { st.push("upd", "id" to id) }
        })
        if (menu.isNotEmpty()) blocks += B.Menu(menu)
        // Each count row's pill shows its variance count, or "All match" when there are none.
        blocks += if (r.counts.isEmpty())
            B.Empty("clip", "No stock counts in this period", "Counts recorded in the selected dates appear here.")
        else B.Rows("Stock counts · ${r.counts.size} recorded", r.counts.map { c ->
            TxRow(c.id,
                if (c.variances > 0) Pill("${c.variances} ${if (c.variances == 1) "variance" else "variances"}", Tone.err)
                else Pill("All match", Tone.ok),
                L(c.locationId), "${c.products} products",
                "${Dates.relative(c.countedAt)} · ${c.by}", null) { st.push("cntd", "id" to c.id) }
        })
        // Without sales the button opens the upload flow with this shop already chosen.
        if (!r.hasSales) {
            blocks += B.Empty("upload", "No sales recorded in this period",
                "Upload the POS sales file to see sold stock and what's expected on the shelf.")
            blocks += B.Btn("Upload Sales File", "primary", "upload") { startUpload(loc) }
        } else blocks += B.Recon(rows.map { l ->
            // Sales by category, spelled out unless they are all plain POS sales.
            val unit = us(l.productId)
            // Category keys that don't decode are dropped, and the rest follow the enum's
            // declaration order.
            val cats = l.soldByCategory.entries
                .mapNotNull { (k, qty) -> saleCategoryOf(k)?.let { it to qty } }
                .sortedBy { it.first.ordinal }
            // The breakdown is omitted when there are no categories or only POS sales. For
            // example, {POS sale 5, one other category 2} is spelled out with both labels and
            // counts.
            val breakdown = if (cats.size <= 1 && cats.all { it.first == SaleCategory.POS_SALE }) ""
                else " (" + cats.joinToString(" · ") { (cat, qty) -> "${cat.label} ${n(qty)}" } + ")"
            // Local copies of variance and out are taken so the checks below can use them
            // directly.
            val variance = l.variance
            val out = l.out
            B.ReconRow(
                P(l.productId).name,
                when {
                    // The pill is chosen by priority: a counted variance or match first, then
                    // sales not yet deducted, then deducted sales, else no sales.
                    variance != null -> if (variance != 0L) Pill("${sn(variance)} $unit", Tone.err) else Pill("Match", Tone.ok)
                    l.pendingSold > 0 -> Pill("Not deducted", Tone.info)
                    l.sold > 0 -> Pill("Deducted", Tone.ok)
                    else -> Pill("No sales", Tone.neutral)
                },
                "B/F ${n(l.broughtForward)} · In ${n(l.inQty)} · Sold ${n(l.sold + l.pendingSold)}$breakdown" +
                    if (out > 0) " · Out ${n(l.out)}" else "",
                "Expected ${n(l.expected)}" +
                    (l.counted?.let { c -> " · Counted ${n(c)}" } ?: "") +
                    (if (l.pendingSold > 0) " · ${n(l.pendingSold)} sold not yet deducted" else "") +
                    // A negative figure means stock for earlier pre-orders arrived in this period.
                    when {
                        l.undelivered > 0 -> " · ${n(l.undelivered)} sold, awaiting stock"
                        l.undelivered < 0 -> " · ${n(-l.undelivered)} pre-ordered earlier, supplied now"
                        else -> ""
                    })
        })
    }

    return Screen(
        "Reconciliation", "${L(loc)} · ${Dates.range(from, to)}",
        body = Body.Blocks(blocks),
        load = if (loc.isEmpty()) null else reportLoad("rec", reportKey) {
            st.c.api.reconciliation(loc, from, to)
        }
    )
}

/**
 * Shows one synced stock count. A count id not yet in data shows a placeholder.
 */
fun S.countDetailScreen(): Screen {
    val id = top.arg("id").orEmpty()
    val c = data.counts.firstOrNull { it.id == id } ?: return Screen(id,
        body = Body.Blocks(listOf(B.Empty("clip", "Count not found", "It may still be syncing.")))
    )
    // A line is a variance whenever its counted figure differs from the expected figure, in either
    // direction.
    val vars = c.lines.count { it.counted != it.expected }
    // Lines where damaged or expired stock was found.
    val damage = c.lines.filter { it.damaged > 0 || it.expired > 0 }
    return Screen(
        c.id, "Stock count · ${L(c.locationId)}",
        body = Body.Blocks(listOfNotNull<B>(
            B.Kv(listOf(
                B.KvRow("Location", L(c.locationId)),
                B.KvRow("Counted", Dates.full(c.countedAt)),
                B.KvRow("Counted by", c.by),
                B.KvRow("Products", c.lines.size.toString()),
                B.KvRow("Variances", vars.toString()),
            )),
            B.Cmp(listOf("Expected", "Counted", "Variance"), c.lines.map { l ->
                val d = l.counted - l.expected
                B.CmpRow(P(l.productId).name, n(l.expected), n(l.counted),
                    if (d == 0L) "Match" else sn(d), if (d == 0L) C.ok else C.err)
            }),
            damage.takeIf { it.isNotEmpty() }?.let {
                // A line can produce two entries, one for damaged and one for expired, each in the
                // product's unit.
                B.PLines("Found damaged or expired",
                    it.flatMap { l ->
                        listOfNotNull(
                            if (l.damaged > 0) B.PLine(P(l.productId).name,
                                "${n(l.damaged)} ${us(l.productId)}", condPill(Condition.DAMAGED)) else null,
                            if (l.expired > 0) B.PLine(P(l.productId).name,
                                "${n(l.expired)} ${us(l.productId)}", condPill(Condition.EXPIRED)) else null,
                        )
                    }, "Moved out of available stock")
            },
            c.lines.filter { it.note.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
                // Only lines with a non-blank note are listed, and the block is dropped when none
                // have one.
                B.Bullets("Notes", it.map { l -> "${P(l.productId).name}: ${l.note}" })
            },
            c.issueIds.takeIf { it.isNotEmpty() }?.let {
                // Each issue is labelled from the synced issue when present, otherwise with a
                // generic caption.
                B.Menu(it.map { issueId ->
                    val i = data.issueById[issueId]
                    MenuItem("flag", "Issue $issueId",
                        i?.let { iss -> "${issueTypeLabel(iss)} · ${P(iss.productId).name}" } ?: "Raised by this count",
                        C.errBg, C.err) { st.push("iss", "id" to issueId) }
                })
            },
        ))
    )
}

/** Stock balance — warehouse or shop, one screen, the location chosen up top. */
fun S.balanceReportScreen(): Screen {
    // Shops and warehouses together; by default the first of them.
    val every = data.shops() + data.warehouses()
    // Stored selections that are no longer shops or warehouses are dropped. An empty result falls
    // back to the first location.
    val picked = (vAny("sbrLocs") as List<String>?)?.filter { it in every }?.ifEmpty { null }
        ?: listOfNotNull(every.firstOrNull())
    val (_, from, to) = period("sbr", "lw")
    // For example, shops only gives "Sold", a shop plus a warehouse gives "Out", and warehouses
    // only gives "Supplied". A selection whose kinds are all unknown also gives "Supplied".
    val kinds = picked.mapNotNull { data.locationById[it]?.kind }.toSet()
    val shopOnly = kinds == setOf(LocationKind.SHOP)
    val mixed = kinds.size > 1
    val outLabel = if (shopOnly) "Sold" else if (mixed) "Out" else "Supplied"
    val warehouses = data.warehouses()
    val scopeLabel = when {
        // Named scopes apply only to multi-location picks that equal a whole group; anything else
        // joins the location names.
        picked.size > 1 && picked.toSet() == warehouses.toSet() -> "All warehouses"
        picked.size > 1 && picked.toSet() == every.toSet() -> "All locations"
        else -> picked.joinToString(" + ") { L(it) }
    }
    // The key covers the selection order and both dates, so reordering the same locations counts
    // as a new report.
    val reportKey = picked.joinToString(",") + ":$from:$to"
    val r = (vAny("sbr") as BalanceReportResponse?)?.takeIf { vs("sbrKey") == reportKey }
    // Days between the first and last day must not exceed 61. A 62-day range passes, and a 63-day
    // range gives 62 and is refused.
    val tooLong = ChronoUnit.DAYS.between(from, to) > 61
    val blocks = mutableListOf<B>()

    blocks += B.Select(if (picked.size > 1) "Locations · ${picked.size} combined" else "Location",
        scopeLabel, "Select locations", false, {
            // Each option is captioned by kind. The quick picks skip empty groups, and confirming
            // stores the list and closes the sheet.
            st.sheet(SheetSpec.Multi("Report locations",
                "Select one or more. Balances are added together.",
                every.map { SheetSpec.Opt(it, L(it),
                    data.locationById[it]?.kind?.let { k -> if (k == LocationKind.SHOP) "Shop" else "Warehouse" } ?: "") },
                picked,
                listOf("All shops" to data.shops(), "All warehouses" to warehouses, "Everything" to every)
                    .filter { (_, v) -> v.isNotEmpty() },
                "Show Report") { st.setV("sbrLocs" to it); st.sheet(null) })
        })
    blocks += periodSeg("sbr", "Week", "lw", listOf("lw", "tw", "cus"), "Report period", "B/F is the balance at the start of the first day")
    // The note appears only when several warehouses are selected and no shop.
    if (picked.size > 1 && !shopOnly && !mixed)
        blocks += B.Note("Transfers between the selected warehouses are counted in both Received and Supplied, so they cancel out in the combined balance.")
    // A period that is too long replaces the loading and retry blocks, and the load below is also
    // skipped.
    if (tooLong) blocks += B.Banner(Tone.warn, "alert", "Period too long", "Choose up to 62 days.")
    else {
        reportState("sbr", reportKey, "stock balance")?.let { blocks += it }
        if (vs("sbrErr").isNotEmpty() && r == null)
            blocks += B.Btn("Try Again", "secondary", "sync") { st.setV("sbrN" to vs("sbrN") + "1") }
    }
    if (r != null && !tooLong) {
        // Rows with all four figures zero are hidden, since nothing was held or moved.
        val items = r.rows.filterNot { it.broughtForward == 0L && it.received == 0L && it.out == 0L && it.balance == 0L }
        blocks += if (items.isEmpty()) B.Empty("box", "No stock in this period", "Nothing was held or moved at $scopeLabel.")
        else B.Bal("Recv’d", outLabel, items.map { rr ->
            B.BalRow(P(rr.productId).name, us(rr.productId),
                n(rr.broughtForward), n(rr.received), n(rr.out), n(rr.balance))
        })
        // Totals are taken over the shown rows only, through tot with "0" for an empty list.
        blocks += B.Kv(listOf(
            B.KvRow("Total brought forward", tot(items.map { it.productId to it.broughtForward }, "0")),
            B.KvRow("Total received", tot(items.map { it.productId to it.received }, "0")),
            B.KvRow("Total ${outLabel.lowercase()}", tot(items.map { it.productId to it.out }, "0")),
            B.KvRow("Total balance", tot(items.map { it.productId to it.balance }, "0")),
        ))
    }

    return Screen(
        "Stock Balance", "$scopeLabel · ${Dates.range(from, to)}",
        foot = Foot(
            FootBtn("Download PDF", {
                // Each export action checks the period and the selection again before calling the
                // server, inside st.online.
                if (!tooLong && picked.isNotEmpty()) st.online("Preparing report…") {
                    val bytes = st.c.api.balanceFile("pdf", picked, from, to)
                    st.saveFile("Stock balance - $scopeLabel - $from to $to.pdf", "application/pdf", bytes)
                }
            }, tooLong || picked.isEmpty()),
            FootBtn("Excel (CSV)", {
                if (!tooLong && picked.isNotEmpty()) st.online("Preparing report…") {
                    val bytes = st.c.api.balanceFile("csv", picked, from, to)
                    st.saveFile("Stock balance - $scopeLabel - $from to $to.csv", "text/csv", bytes)
                }
            }),
        ),
        body = Body.Blocks(blocks),
        load = if (picked.isEmpty() || tooLong) null else reportLoad("sbr", reportKey) {
            st.c.api.balanceReport(picked, from, to)
        }
    )
}
