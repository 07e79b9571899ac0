package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.core.Notices
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates

fun S.doneScreen(): Screen {
    // Without a finished action, show an empty screen with no back button.
    val d = ui.done ?: return Screen(back = false, body = Body.Blocks(emptyList()))
    val op = d.clientId?.let { id -> data.ops.find { it.clientId == id } }
    val rejected = op != null && (op.status == "conflict" || op.status == "error")
    val queued = op?.status == "pending"
    // Issue ids from the result win. Otherwise they are taken from the matching op only once it is
    // acked.
    val issues = d.resultIssues ?: if (op?.status == "acked") op.issueIds else null
    val id = when {
        // Placeholder text is shown only while the op is still queued. Otherwise fall back to the
        // temp id.
        d.idFromIssues -> issues?.firstOrNull() ?: if (queued) "Raised when it syncs" else d.tempId
        else -> d.resultDocId ?: d.tempId
    }
    val sub = when {
        // issueText gets the number of issues raised, e.g. 2 for two ids.
        d.issueText != null && issues != null -> d.issueText.invoke(issues.size)
        d.issueText != null -> "Saved. Your count is compared with the system when it syncs."
        else -> d.sub
    }
    // With idFromIssues there is no temp-id fallback, so no issue means no link.
    val docId = if (d.idFromIssues) issues?.firstOrNull() else d.resultDocId ?: d.tempId
    val route = when {
        // A count record links only after the server returns its id. A temp id never opens it.
        d.record == "cntd" -> d.resultDocId?.let { Route("cntd", mapOf("id" to it)) }
        d.record == "rqd" -> Route("rqd", mapOf("id" to (d.resultDocId ?: d.tempId)))
        !d.idFromIssues -> Route((if (d.record == "iss") "iss" else "txn"), mapOf("id" to (d.resultDocId ?: d.tempId)))
        // Issue-based records open the first raised issue.
        docId != null -> Route("iss", mapOf("id" to docId))
        else -> null
    }
    // View Record puts home under the record, so going back lands on home.
    return Screen(back = false, foot = Foot(
        right = FootBtn("Back to Home", { st.tab("home") }),
        left = route?.let { r -> FootBtn("View Record", { st.go(listOf(Route("home"), r)) }) },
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
    val me = this.me ?: return Screen(back = false, tabs = true)
    val (pill) = syncPill()
    val my = st.myWarehouses()
    val rows = buildList {
        // Switching is offered only when more than one warehouse is assigned.
        if (isWh) add(MenuItem("wh", if (my.size > 1) "Assigned warehouses" else "Assigned warehouse", my.joinToString(" · ") { L(it) } + if (my.size > 1) " · tap to switch" else " · set by Admin") {
            if (my.size > 1) locationSheet("Switch warehouse", my, myLoc(), "You are assigned to ${my.size} warehouses") { st.switchWarehouse(it) } else st.toast("Only Admin can change your assignment")
        })
        if (isShop || isCashier) add(MenuItem("store", "Assigned sales point", me.locations.joinToString(" · ") { L(it) } + " · set by Admin") {
            st.toast("Only Admin can change your assignment")
        })
        if (!isCashier) add(MenuItem("alert", "Report a stock problem", "Damaged, expired or untracked stock", C.warnBg, C.warn) { startReport() })
        // When offline, the saved-on-phone text replaces the last-sync time.
        add(MenuItem("sync", "Sync status", if (!sync.online) "Changes are saved on this phone" else data.lastSync?.toString()?.let { Dates.relative(it).lowercase() }?.let { "Last synced $it" } ?: "Not synced yet", pill = pill) { st.push("syncst") })
        add(notificationsItem())
        add(MenuItem("key", "Change password", "") { st.go(ui.stack + Route("pw"), forms = emptyMap()) })
        add(appVersionItem())
        if (!isCashier) add(MenuItem("info", "Help", "How to receive, send out and count stock") { st.push("help") })
        add(MenuItem("out", "Sign out", "") { st.signOut() })
    }
    return Screen(back = false, tabs = true, body = Body.Blocks(listOf(
        B.H1("More"),
        B.Profile(initials(me.name), me.name, me.role.label),
        B.Menu(rows),
    )))
}

/**
 * Takes the first letters of the first two words, e.g. "ann lee smith" gives "AL". A blank name
 * gives "".
 */
fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }

// The row reflects the system permission first, then whether server alerts are available.
private fun S.notificationsItem(): MenuItem {
    val os = Notices.allowed(st.application)
    val subtitle = when {
        !os -> "Off · tap to turn on"
        !st.c.push.available -> "On · alerts from the server aren't set up in this version"
        isCashier -> "On · sales to record and discrepancies"
        else -> "On · deliveries, requests" + if (isAdmin) " and issues" else ""
    }
    return MenuItem("bell", "Notifications", subtitle, iconBg = if (os) C.line else C.warnBg, iconTint = if (os) C.text2 else C.warn) {
        st.notificationSettings()
    }
}
