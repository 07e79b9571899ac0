/*
 * Builds the notifications screen from the local data. The body holds a row for changes the server
 * rejected, if there are any, then either the notice list or an empty state. A footer to mark all
 * notices read appears only while some are unread. Each notice's link decides its icon and, when
 * tapped, which screen opens. readOnOpen gives another screen a load step that marks read the
 * notices linking to it.
 */
package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Load
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Notice

// The in-app inbox.
internal fun S.noticesScreen(): Screen {
    val notices = data.notices
    val unread = notices.filter { it.readAt == null }
    val failed = data.failedOps()
    // The empty-state text depends on role, and admin is checked before shop.
    val sub = when {
        isAdmin -> "Discrepancies and damaged, expired or untracked stock reported " +
                "by keepers will show here."
        isShop -> "Deliveries sent to your shop will show here."
        else -> "Deliveries and returns sent to your warehouse, and stock requests " +
                "from shops, will show here."
    }

    val blocks = mutableListOf<B>()
    // Changes the server rejected are listed first, as a tappable row
    // leading to the sync status screen.
    if (failed.isNotEmpty()) blocks += B.Menu(
        listOf(
            MenuItem(
                icon = "alert",
                title = "${failed.size} ${if (failed.size == 1) "change" else "changes"} not saved",
                sub = "The server didn't accept " +
                        "${if (failed.size == 1) "it" else "them"} · tap to review",
                iconBg = C.errBg, iconFg = C.err, onTap = { st.push("syncst") },
            ),
        ),
    )
    if (notices.isEmpty()) blocks += B.Empty("bell", "No notifications yet", sub)
    else blocks += B.Notices(notices.map { noticeRow(it) })

    return Screen(
        title = "Notifications",
        sub = if (unread.isEmpty()) "All caught up" else "${unread.size} unread",
        foot = if (unread.isEmpty()) null else Foot(
            FootBtn("Mark All as Read", {
                st.readNotices(unread.map { it.id })
            }),
        ),
        body = Body.Blocks(blocks),
    )
}

private fun S.noticeRow(n: Notice): B.NoticeRow {
    // substringBefore returns the whole link when it has no colon, so "fin:42" gives "fin" and
    // "fin" gives "fin". Kinds such as "iss" get the flag icon.
    val kind = n.link.substringBefore(':')
    return B.NoticeRow(
        icon = when (kind) {
            "fin" -> "naira"
            "crs" -> "card"
            "req" -> "req"
            "txn" -> "truck"
            else -> "flag"
        },
        // Notices on the "issues" channel are shown as errors.
        tone = if (n.channel == "issues") Tone.err else Tone.info,
        title = n.title,
        body = n.body,
        time = Dates.relative(n.createdAt),
        unread = n.readAt == null,
        onTap = { openNotice(n) },
    )
}

private fun S.openNotice(n: Notice) {
    // The notice is marked read before routing, even when its kind matches no branch below.
    st.readNotices(listOf(n.id))
    // A link has the form "kind:id".
    val kind = n.link.substringBefore(':')
    // With no colon the id is empty, so "txn:7" gives "7" but "syncst" gives "".
    val id = n.link.substringAfter(':', "")
    // For "fin", a finance record found locally opens directly, otherwise the screen is pushed by
    // id. "issues" does nothing for non-admins.
    when (kind) {
        "req" -> st.push("rqd", "id" to id)
        "iss" -> st.push("iss", "id" to id)
        "issues" -> if (isAdmin) st.tab("issues")
        "fin" -> data.financeById[id]?.let { openFinance(it) }
            ?: st.push("fin", "id" to id)
        "txn" -> st.push("txn", "id" to id)
        "crs" -> st.push("credit", "id" to id)
        "syncst" -> st.push("syncst")
    }
}

/** Marks the unread notices pointing at this link as read when it is opened. */
internal fun S.readOnOpen(link: String): Load? {
    val ids = data.notices.filter { it.link == link && it.readAt == null }.map { it.id }
    // A null result means there is nothing to mark read, so no load is added.
    if (ids.isEmpty()) return null
    // The key is built from the ids, so ids a and b give "read:a,b".
    return Load(key = "read:${ids.joinToString(",")}", run = {
        st.readNotices(ids)
    })
}
