package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.graphics.Color
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind

fun S.adminMoreScreen(): Screen {
    // With no signed-in user, only an empty tabbed screen without a back button is returned.
    val u = me ?: return Screen(back = false, tabs = true)
    // Only the first component of syncPill() is kept, and it becomes the Sync status badge.
    val (pill) = syncPill()
    // Warehouses and Shops both come from data.locations, split by kind, and each count re-runs
    // this filter.
    fun kindLocs(kind: LocationKind): List<Location> = data.locations.filter { it.kind == kind }
    // Record rows show "N active" and add " · M inactive" only when some entries are inactive. For
    // example, 12 products with 9 active gives "9 active · 3 inactive", while all 12 active gives
    // "12 active". Online with no lastSync, the Sync status subtitle here is left blank, unlike
    // the sync screen's "Not synced yet".
    return Screen(back = false, tabs = true,
        body = Body.Blocks(listOf(
            B.H1("More"),
            B.Profile(initials(u.name), u.name, "General Manager · Admin"),
            B.Head("Reports"),
            B.Menu(listOf(
                MenuItem("chart", "Stock balance", "", tone = C.brand, fg = Color.White) { st.push("sbr") },
                MenuItem("upload", "Sales uploads", "", tone = C.brand, fg = Color.White) { st.push("uploads") },
                MenuItem("clip", "Reconciliation", "", tone = C.brand, fg = Color.White) { st.push("rec") },
                MenuItem("naira", "Sales records",
                    subtitle = "POS, customer and charge sales", tone = C.brand, fg = Color.White) {
                    // Sales records reuses the activity list, pushed on the current stack so back
                    // returns here, with its filter preset to "Sales".
                    st.go(ui.stack + Route("activity"), mapOf("actF" to "Sales"))
                },
                MenuItem("trend", "Sales & money",
                    subtitle = "Sales and money received for any period", tone = C.brand, fg = Color.White) { st.push("smr") },
                MenuItem("book", "Financial records",
                    subtitle = "Daily figures from the cashiers", tone = C.brand, fg = Color.White) { st.push("fins") },
                MenuItem("card", "Credit sales",
                    subtitle = "What customers owe and have paid", tone = C.brand, fg = Color.White) { st.push("credits") },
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
                    subtitle = if (!sync.online) "Changes are saved on this phone"
                    else data.lastSync?.let { "Last synced " + Dates.relative(it.toString()).lowercase() } ?: "",
                    badge = pill,
                ) { st.push("syncst") },
                notificationsItem(),
                MenuItem("key", "Change password", "") { st.go(ui.stack + Route("pw"), form = emptyMap()) },
                appVersionItem(),
                MenuItem("out", "Sign out", "") { st.signOut() },
            )),
        )))
}

/**
 * This is a static guide, and nothing on it depends on data or the signed-in user.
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
 * Failed changes are listed before waiting ones. The "Everything is synced" empty state appears
 * only when both lists are empty. The last-error banner shows whenever sync.lastError is set, even
 * with nothing queued.
 */
fun S.syncStatusScreen(): Screen {
    // Both lists are read once per build, so the tally counts and the rows below always come from
    // the same snapshot.
    var waiting = data.waitingOps()
    var failed = data.failedOps()
    // Offline takes priority over the last sync time, so "Offline" shows even after an earlier
    // sync. Online with no lastSync, the subtitle reads "Not synced yet".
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
                        subtitle = "${op.error?.message ?: "Rejected"} · tap to retry or discard",
                        tone = C.errBg, fg = C.err) {
                        // Every action closes the dialog after its own step. Discard drops the
                        // change by clientId, and Keep leaves it queued among the failed ones.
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
                        subtitle = "Saved ${Dates.relative(op.createdAt).lowercase()}") { }
                })
            },
        )),
        foot = Foot(FootBtn("Sync Now") { st.syncNow(); st.toast("Syncing…") }))
}
