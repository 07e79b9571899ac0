/*
 * Runs a product import as a series of stages: pick a file, get a server preview, review it, then
 * apply it on the server. The route data keys "stage", "unit", "err" and "result" hold the state,
 * and st.productFile holds the picked name and bytes. productImportScreen renders whichever screen
 * matches the current stage. Every server call in this code goes through sendProductFile: it sends
 * apply false when a file or sheet is picked, and apply true from the review's Import button.
 * startProductImport resets this state and is the entry point.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.api.ProductImportResult
import com.elvazo.stock.api.ProductImportRow
import com.elvazo.stock.app.core.ApiException
import com.elvazo.stock.app.core.OfflineException
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.sales.Csv
import java.math.BigDecimal

/** Heading and explanation pairs shown under "How the file is read". */
private val importRules = listOf(
    "Headings" to "A row near the top names the columns, in any order: " +
        "Product Name or Product Code, and any of Category, Unit, Price and Active.",
    "Matching" to "A row updates the product with the same code, else the same name (capitals and spaces ignored). " +
        "Anything else is added as a new product.",
    "Blank cells" to "Leave an existing product’s details as they are.",
    "New products" to "Without a code they get the next EL- number, without a category they go in Uncategorised, and without a unit they use the unit chosen above.",
    "Unit" to "Carton or Packet. ctn and pkt work too.",
    "Price" to "Per unit, in naira, e.g. 1,900.",
    "Categories" to "Names that aren’t in the category list yet are added to it.",
    "Workbooks" to "Each sheet with product headings can be read: choose the sheet in the review. The SR workbook works as it is.",
    "PDF" to "Use a PDF saved by the POS or a computer, not a scan or photo.",
)

/**
 * Drops any file left from an earlier import before pushing the "pimp" route, so a new run starts
 * at "pick" with Carton as the unit and no error text.
 */
fun S.startProductImport() {
    st.productFile = null
    st.go(
        ui.stack + Route("pimp"),
        d = mapOf(
            "stage" to "pick",
            "unit" to StockUnit.CARTON.name,
            "err" to "",
        ),
    )
}

/**
 * Saves a sample CSV with the import's headings, filled from up to two
 * active products or a single example row.
 */
private fun S.productTemplate() = B.Btn(
    "Download Template", style = "secondary", icon = "receive",
    onTap = {
        val rows = data.activeProducts().take(2).map {
            // The column order must match the heading row built below. The price is treated as a
            // whole number of hundredths: 190000 becomes 1900.00, which stripTrailingZeros turns
            // into 1.9E+3 and toPlainString writes as "1900".
            listOf(
                it.code, it.name, it.category, it.unit.label,
                it.price?.let { p -> BigDecimal.valueOf(p, 2).stripTrailingZeros().toPlainString() }.orEmpty(),
                "Yes",
            )
        }.ifEmpty {
            // Used only when there are no active products, so the template always has at least one
            // example row under its headings.
            listOf(listOf("", "7 To 7*24", "Biscuit", "Packet", "1900", "Yes"))
        }
        val csv = Csv.format(listOf(listOf("Product Code", "Product Name", "Category", "Unit", "Price", "Active")) + rows)
        st.saveFile(
            "Products template.csv", "text/csv",
            ("\uFEFF" + csv).toByteArray(Charsets.UTF_8),
        )
    },
)

/**
 * Chooses a screen from "stage": "failed" shows the error with the template and rules, "review"
 * with a stored result shows the review, "checking" and "importing" show a spinner, and any other
 * stage shows the pick screen.
 */
fun S.productImportScreen(): Screen {
    // An empty stage is treated as "pick".
    val stage = ds("stage").ifEmpty { "pick" }
    // A missing or unknown unit name falls back to Carton, the same rule sendProductFile uses, so
    // the highlighted segment and the unit sent to the server agree.
    val unit = StockUnit.entries.firstOrNull { it.name == ds("unit") } ?: StockUnit.CARTON
    val fileName = st.productFile?.first.orEmpty()

    // The message shown here is the "err" text stored by sendProductFile when the server rejects a
    // request. Choosing another file clears it and goes back to the pick screen.
    if (stage == "failed") return Screen(
        "Import Products", fileName,
        foot = Foot(
            FootBtn("Choose Another File", { st.setD("stage" to "pick", "err" to "") }),
        ),
        body = Body.Blocks(listOf(
            B.Banner(
                Tone.err, "alert",
                "File couldn’t be read", ds("err"),
            ),
            productTemplate(),
            B.Rules("How the file is read", importRules),
        )),
    )

    // A "review" stage without a ProductImportResult in the route data falls through to the pick
    // screen.
    val result = if (stage == "review") ui.d["result"] as? ProductImportResult else null
    if (result != null) return importReview(result)

    // The "checking" text tells the user that a preview changes nothing; "importing" appears only
    // while an apply request is running.
    if (stage == "importing" || stage == "checking") return Screen(
        "Import Products", fileName,
        body = Body.Blocks(listOf(
            if (stage == "checking") B.Loading(
                "Reading $fileName…", "Nothing changes until you tap Import.",
            ) else B.Loading("Importing products…"),
        )),
    )

    return Screen(
        "Import Products", "Add or update many products at once",
        body = Body.Blocks(listOf(
            B.Banner(
                Tone.info, "info",
                "Review comes first",
                "The file is read and checked first. Products only change when you tap Import.",
            ),
            B.Seg(
                StockUnit.entries.map { u ->
                    B.SegItem(u.label, on = u == unit) { st.setD("unit" to u.name) }
                },
                label = "Unit for rows that don’t give one",
            ),
            B.FilePick {
                // A newly picked file replaces any earlier one and starts a preview straight away,
                // with no sheet named.
                st.pickFile("products") { name, bytes ->
                    st.productFile = name to bytes
                    sendProductFile("checking", sheet = null, apply = false)
                }
            },
            productTemplate(),
            B.Rules("How the file is read", importRules),
        )),
    )
}

/** One pass over the server: a preview when `apply` is false, the import when true. */
private fun S.sendProductFile(stage: String, sheet: String?, apply: Boolean) {
    // Does nothing when no file is held, and in that case the stage is left unchanged.
    val (fileName, bytes) = st.productFile ?: return
    val unit = StockUnit.entries.firstOrNull { it.name == ds("unit") } ?: StockUnit.CARTON
    // Keeps the stage from before this request so an offline failure can put it back. For example,
    // tapping Import offline leaves the user on "review" with the result still shown.
    val fallback = ds("stage")
    // Set before the background work starts, so the loading screen appears immediately.
    st.setD("stage" to stage)
    st.io {
        try {
            val result = st.c.api.importProducts(bytes, fileName, unit, sheet, apply)
            if (!apply) {
                // A preview ends here without syncing. The file is kept so a sheet choice or the
                // Import tap can send the same bytes again.
                st.setD("stage" to "review", "result" to result)
                return@io
            }
            // After an apply, a sync runs and then the file is dropped, so the import cannot be
            // sent a second time from this state.
            st.c.sync.syncNow()
            st.productFile = null
            // Leave the import page if it is still on top.
            if (st.ui().stack.lastOrNull()?.s == "pimp") st.pop()
            // Counts come from the returned rows. Three create rows and no update rows give "3
            // added"; two and one give "2 added · 1 updated"; none of either give "Products
            // imported".
            val created = result.rows.count { it.action == "create" }
            val updated = result.rows.count { it.action == "update" }
            st.toast(
                listOfNotNull(
                    created.takeIf { it > 0 }?.let { "$it added" },
                    updated.takeIf { it > 0 }?.let { "$it updated" },
                ).joinToString(" · ").ifEmpty { "Products imported" },
            )
        } catch (e: ApiException) {
            // The server's message is shown on the failed screen. The stored file remains, but a
            // new pick replaces it.
            st.setD("stage" to "failed", "err" to e.error.message)
        } catch (e: OfflineException) {
            // Being offline does not count as a failure of the file: the earlier stage comes back
            // and a dialog explains. Other exception types are not caught here.
            st.setD("stage" to fallback)
            st.errorDialog(
                "You're offline",
                "Importing products needs a connection to the server. Try again when you're back online.",
            )
        }
    }
}

/**
 * Groups the rows by the server's action: "create", "update", "same" or "skip". A row with any
 * other action falls in no group. toImport counts only create and update rows, so rows that are
 * the same or skipped never enable Import.
 */
private fun S.importReview(r: ProductImportResult): Screen {
    val created = r.rows.filter { it.action == "create" }
    val updated = r.rows.filter { it.action == "update" }
    val same = r.rows.count { it.action == "same" }
    val skipped = r.rows.filter { it.action == "skip" }
    val looksLike = created.count { it.similar.isNotEmpty() }
    val toImport = created.size + updated.size

    // Joins code, category, unit label, price (or "No price") and "Inactive" with " · ". Null
    // parts are dropped, so an active row with no code shows only category, unit and price.
    fun details(row: ProductImportRow): String = listOfNotNull(
        row.code, row.category, row.unit?.label,
        row.price?.let(Fmt::naira) ?: "No price",
        "Inactive".takeUnless { row.active },
    ).joinToString(" · ")

    // listOfNotNull removes each optional block whose condition fails, so only the tally is always
    // shown.
    val blocks = listOfNotNull(
        B.Tally(listOf(
            B.TallyItem("New", "${created.size}", if (created.isEmpty()) C.text else C.ok),
            B.TallyItem("Update", "${updated.size}"),
            B.TallyItem("Same", "$same"),
            B.TallyItem("Skipped", "${skipped.size}", if (skipped.isEmpty()) C.text else C.warn),
        )),
        // Only workbooks with more than one product sheet offer a choice.
        if (r.sheets.size > 1) B.Select(
            "Sheet", r.sheet.orEmpty(), "Choose a sheet", false,
            {
                // Picking a sheet closes the chooser and runs the preview again for that sheet.
                // The new result replaces the one on screen.
                st.sheet(SheetSpec.Opts(
                    title = "Sheet to read",
                    sub = "This workbook has ${r.sheets.size} product lists",
                    options = r.sheets.map { SheetSpec.Opt(it, it) },
                    current = r.sheet,
                ) { picked ->
                    st.sheet(null)
                    sendProductFile("checking", sheet = picked, apply = false)
                })
            },
        ) else null,
        if (looksLike > 0) B.Banner(
            Tone.warn, "alert",
            "$looksLike new ${if (looksLike == 1) "product looks" else "products look"} like ${if (looksLike == 1) "one" else "ones"} already there",
            "If it’s the same product, change its name in the file to match and upload again, or it will be listed twice.",
        ) else null,
        r.newCategories.takeIf { it.isNotEmpty() }?.let {
            // For example, two unknown categories give "New categories: Snacks, Drinks".
            B.Note("New categories: ${it.joinToString(", ")}")
        },
        if (r.repeated > 0) B.Note(
            "${r.repeated} ${if (r.repeated == 1) "row repeats a product" else "rows repeat products"} already in the file, so ${if (r.repeated == 1) "it is" else "they are"} counted once.",
        ) else null,
        created.takeIf { it.isNotEmpty() }?.let { rows ->
            B.Skips("New products · ${rows.size}", rows.map {
                // Rows with no similar match are shown in a muted colour. Rows with a match show
                // the name of the existing product first, so duplicates are easy to spot.
                if (it.similar.isEmpty()) B.SkipRow(
                    row = "Row ${it.row}",
                    text = it.name,
                    reason = details(it),
                    color = C.text2,
                )
                else B.SkipRow(
                    row = "Row ${it.row}",
                    text = it.name,
                    reason = "Looks like “${it.similar}” · ${details(it)}",
                )
            })
        },
        updated.takeIf { it.isNotEmpty() }?.let { rows ->
            B.Skips("Updates · ${rows.size}", rows.map {
                // Update rows show the server's list of changes instead of the full details.
                B.SkipRow(
                    row = "Row ${it.row}",
                    text = it.name,
                    reason = it.changes.joinToString(" · "),
                    color = C.brandInk,
                )
            })
        },
        skipped.takeIf { it.isNotEmpty() }?.let { rows ->
            B.Skips("Skipped · not imported", rows.map {
                // Skipped rows give only the server's reason, because they are not imported.
                B.SkipRow(
                    row = "Row ${it.row}",
                    text = it.name,
                    reason = it.reason,
                )
            })
        },
        if (same > 0) B.Note(
            "$same ${if (same == 1) "product is" else "products are"} already up to date.",
        )
        else null,
        if (r.rows.isEmpty()) B.Empty(
            "box", "No products found",
            "The file has the headings but no product rows under them.",
        ) else null,
    )

    // The subtitle adds the sheet when there is one, for example "Stock.xlsx · Sheet2". Import
    // resends the same sheet so the apply matches what was reviewed.
    return Screen(
        "Review Import", r.fileName + (r.sheet?.let { " · $it" }.orEmpty()),
        foot = Foot(
            FootBtn(
                label = if (toImport == 0) "Nothing to Import"
                else "Import $toImport ${if (toImport == 1) "Product" else "Products"}",
                onTap = {
                    if (toImport > 0) sendProductFile("importing", sheet = r.sheet, apply = true)
                    else st.toast("Every product in the file is already up to date")
                },
                dim = toImport == 0,
            ),
            FootBtn("Change File", {
                // Dropping both the file and the result means nothing from this review can be sent
                // again after going back to pick.
                st.productFile = null
                st.setD("stage" to "pick", "result" to null)
            }),
        ),
        body = Body.Blocks(blocks),
    )
}
