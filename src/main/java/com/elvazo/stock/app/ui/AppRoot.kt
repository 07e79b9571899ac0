package com.elvazo.stock.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elvazo.stock.app.ui.screens.S
import com.elvazo.stock.app.ui.screens.activityScreen
import com.elvazo.stock.app.ui.screens.adminInventoryScreen
import com.elvazo.stock.app.ui.screens.adminMoreScreen
import com.elvazo.stock.app.ui.screens.balanceReportScreen
import com.elvazo.stock.app.ui.screens.conditionScreen
import com.elvazo.stock.app.ui.screens.countDetailScreen
import com.elvazo.stock.app.ui.screens.countScreen
import com.elvazo.stock.app.ui.screens.creditListScreen
import com.elvazo.stock.app.ui.screens.creditPaymentScreen
import com.elvazo.stock.app.ui.screens.creditScreen
import com.elvazo.stock.app.ui.screens.customerReturnScreen
import com.elvazo.stock.app.ui.screens.doneScreen
import com.elvazo.stock.app.ui.screens.financeListScreen
import com.elvazo.stock.app.ui.screens.financeScreen
import com.elvazo.stock.app.ui.screens.helpScreen
import com.elvazo.stock.app.ui.screens.homeScreen
import com.elvazo.stock.app.ui.screens.incomingScreen
import com.elvazo.stock.app.ui.screens.inventoryScreen
import com.elvazo.stock.app.ui.screens.issueScreen
import com.elvazo.stock.app.ui.screens.issuesScreen
import com.elvazo.stock.app.ui.screens.moreScreen
import com.elvazo.stock.app.ui.screens.noticesScreen
import com.elvazo.stock.app.ui.screens.passwordScreen
import com.elvazo.stock.app.ui.screens.productImportScreen
import com.elvazo.stock.app.ui.screens.productScreen
import com.elvazo.stock.app.ui.screens.raiseDiscrepancyScreen
import com.elvazo.stock.app.ui.screens.receiptEditScreen
import com.elvazo.stock.app.ui.screens.receiveChooserScreen
import com.elvazo.stock.app.ui.screens.receiveDeliveryScreen
import com.elvazo.stock.app.ui.screens.receiveScreen
import com.elvazo.stock.app.ui.screens.reconciliationScreen
import com.elvazo.stock.app.ui.screens.recordEditScreen
import com.elvazo.stock.app.ui.screens.recordsListScreen
import com.elvazo.stock.app.ui.screens.reportScreen
import com.elvazo.stock.app.ui.screens.requestDetailScreen
import com.elvazo.stock.app.ui.screens.requestFormScreen
import com.elvazo.stock.app.ui.screens.requestsScreen
import com.elvazo.stock.app.ui.screens.resolveScreen
import com.elvazo.stock.app.ui.screens.returnScreen
import com.elvazo.stock.app.ui.screens.salesMoneyScreen
import com.elvazo.stock.app.ui.screens.sendOutScreen
import com.elvazo.stock.app.ui.screens.syncStatusScreen
import com.elvazo.stock.app.ui.screens.transferScreen
import com.elvazo.stock.app.ui.screens.transitScreen
import com.elvazo.stock.app.ui.screens.txnScreen
import com.elvazo.stock.app.ui.screens.uploadDetailScreen
import com.elvazo.stock.app.ui.screens.uploadScreen
import com.elvazo.stock.app.ui.screens.uploadsScreen
import com.elvazo.stock.model.Role

/** The whole app: sign-in, the daily check, a forced password change, or the current route's screen, with the overlays on top. */
@Composable
fun AppRoot(store: Store) {
    val ui by store.ui.collectAsState()
    val data by store.data.collectAsState()
    val sync by store.sync.collectAsState()
    val newerApp by store.newerApp.collectAsState()
    val signedIn by store.signedIn.collectAsState()
    val dayCheck by store.dayCheck.collectAsState()
    Box(Modifier.fillMaxSize().background(C.bg).safeDrawingPadding()) {
        when {
            !signedIn -> LoginView(store, ui.login)
            dayCheck -> DayCheckView(store, ui.dayCheck, data.me?.name.orEmpty())
            // Signed in, but the local records are not loaded yet.
            !data.ready -> BlockList(store, listOf(B.Loading("Loading your records…")))
            else -> {
                // Tried whenever the screens show; the store asks only once.
                LaunchedEffect(Unit) { store.maybeAskNotifications() }
                val s = S(store, data, ui, sync, newerApp)
                // A temporary password must be replaced before anything else.
                val screen = if (data.me?.mustChangePassword == true) s.passwordScreen(forced = true) else s.routeScreen()
                ScreenView(store, screen, tabsFor(data.role), ui.stack.first().s, ui.stack.size > 1, ui.stack.last())
            }
        }
        Overlays(store, ui, data)
    }
}

/** The builder of the screen on top of the stack (unknown routes show home). */
fun S.routeScreen(): Screen = when (top.s) {
    "home" -> homeScreen()
    "activity" -> activityScreen()
    "txn" -> txnScreen()
    "iss" -> issueScreen()
    "issues" -> issuesScreen()
    "res" -> resolveScreen()
    "rpt" -> reportScreen()
    "transit" -> transitScreen()
    "incoming" -> incomingScreen()
    "inventory" -> inventoryScreen()
    "product" -> productScreen()
    "ainv" -> adminInventoryScreen()
    "cond" -> conditionScreen()
    "receive" -> receiveScreen()
    "sendout" -> sendOutScreen()
    "tf" -> transferScreen()
    "rcvsel" -> receiveChooserScreen()
    "rin" -> receiveDeliveryScreen()
    "rd" -> raiseDiscrepancyScreen()
    "cr" -> customerReturnScreen()
    "rt" -> returnScreen()
    "reqs" -> requestsScreen()
    "rq" -> requestFormScreen()
    "rqd" -> requestDetailScreen()
    "sc" -> countScreen()
    "cntd" -> countDetailScreen()
    "rce" -> receiptEditScreen()
    "done" -> doneScreen()
    "more" -> moreScreen()
    "amore" -> adminMoreScreen()
    "help" -> helpScreen()
    "syncst" -> syncStatusScreen()
    "pw" -> passwordScreen()
    "mlist" -> recordsListScreen()
    "medit" -> recordEditScreen()
    "pimp" -> productImportScreen()
    "up" -> uploadScreen()
    "uploads" -> uploadsScreen()
    "upd" -> uploadDetailScreen()
    "rec" -> reconciliationScreen()
    "sbr" -> balanceReportScreen()
    "smr" -> salesMoneyScreen()
    "fins" -> financeListScreen()
    "fin" -> financeScreen()
    "credits" -> creditListScreen()
    "credit" -> creditScreen()
    "cpay" -> creditPaymentScreen()
    "notices" -> noticesScreen()
    else -> homeScreen()
}

/** The bottom tabs of each role: the roots its screens switch between with Store.tab. */
internal fun tabsFor(role: Role): List<Tab> = when (role) {
    Role.ADMIN -> listOf(Tab("home", "Home", "home"), Tab("ainv", "Inventory", "box"), Tab("activity", "Activity", "list"),
        Tab("issues", "Issues", "alert"), Tab("amore", "More", "more"))
    Role.CASHIER -> listOf(Tab("home", "Home", "home"), Tab("fins", "Figures", "naira"), Tab("credits", "Credit", "card"),
        Tab("more", "More", "more"))
    Role.SHOP_KEEPER, Role.WAREHOUSE_KEEPER -> listOf(Tab("home", "Home", "home"), Tab("inventory", "Inventory", "box"),
        Tab("activity", "Activity", "list"), Tab("more", "More", "more"))
}

/** Scaffold: app bar, progress steps, body, footer and the tab bar; runs [Screen.load] once per key. Each route and
 *  form step opens its body at the top. */
@Composable
internal fun ScreenView(store: Store, screen: Screen, tabs: List<Tab>, root: String, stacked: Boolean, top: Route) {
    screen.load?.let { l -> LaunchedEffect(l.key) { l.run() } }
    Column(Modifier.fillMaxSize()) {
        if (screen.appBar) AppBar(screen.title, screen.sub,
            if (screen.onBack != null || stacked) (screen.onBack ?: { store.back(); Unit }) else null)
        screen.prog?.let { ProgView(it) }
        Box(Modifier.weight(1f).fillMaxWidth()) { key(top, screen.prog?.cur) { BodyView(store, screen.body) } }
        screen.foot?.let { FootView(it) }
        if (screen.tabs) TabBar(tabs, root) { store.tab(it) }
    }
}

@Composable
private fun AppBar(title: String, sub: String, onBack: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().background(C.surface).heightIn(min = 56.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Icn("back", C.text, 22)
        } else Box(Modifier.size(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = t(17f, 700), maxLines = 1)
            if (sub.isNotEmpty()) Small(sub, C.text2, 13f)
        }
    }
    Divider()
}

/** Steps of a form: one bar per step, the current one named. */
@Composable
private fun ProgView(p: Progress) {
    Column(Modifier.fillMaxWidth().background(C.surface).padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            p.steps.forEachIndexed { i, _ ->
                Box(Modifier.weight(1f).height(4.dp).clip(shape(2)).background(if (i <= p.cur) C.brand else C.line))
            }
        }
        Small("Step ${p.cur + 1} of ${p.steps.size} · ${p.steps.getOrElse(p.cur) { "" }}", C.text2, 12.5f, 600)
    }
    Divider()
}

/** Footer: error, sum, then the secondary and primary buttons side by side. */
@Composable
private fun FootView(f: Foot) {
    Divider()
    Column(Modifier.fillMaxWidth().background(C.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (f.err.isNotEmpty()) Text(f.err, style = t(13.5f, 600, C.err))
        if (f.sumK.isNotEmpty() || f.sum.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Small(f.sumK, C.text2, 13.5f)
            Grow()
            Text(f.sum, style = t(15f, 700))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            f.secondary?.let { SecondaryButton(it.label, it.onTap, Modifier.weight(1f), danger = it.danger) }
            val p = f.primary
            if (p.danger) SecondaryButton(p.label, p.onTap, Modifier.weight(1f), danger = true)
            else PrimaryButton(p.label, p.onTap, Modifier.weight(1f), dim = p.dim)
        }
    }
}

@Composable
private fun TabBar(tabs: List<Tab>, root: String, onTab: (String) -> Unit) {
    Divider()
    Row(Modifier.fillMaxWidth().background(C.surface).padding(vertical = 6.dp)) {
        tabs.forEach { tab ->
            val on = tab.id == root
            Column(
                Modifier.weight(1f).clickable { onTab(tab.id) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Icn(tab.icon, if (on) C.brand else C.text3, 22)
                Text(tab.label, style = t(11.5f, if (on) 700 else 600, if (on) C.brand else C.text3))
            }
        }
    }
}

/** The password field of both gates, with Show/Hide. */
@Composable
private fun PasswordField(pw: String, show: Boolean, onChange: (String) -> Unit, onShow: () -> Unit) =
    LabeledField("Password", pw, onChange, "Your password", keyboard = KeyboardType.Password, password = !show, trailing = {
        Tap(onShow, Modifier.padding(horizontal = 8.dp, vertical = 12.dp)) { Text(if (show) "Hide" else "Show", style = t(14f, 700, C.brandInk)) }
    })

/** The sign-in form; the server address opens under it. */
@Composable
private fun LoginView(store: Store, lg: LoginState) {
    var server by remember { mutableStateOf(store.c.session.server) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Gap(24)
        IconWell("box", C.brand50, C.brand, 56, 16, 28)
        Text("Elvazo Stock", style = t(26f, 800, ls = -0.02f))
        Small("Sign in with the email and password your admin gave you.", C.text2, 15f)
        LabeledField("Email", lg.email, { v -> store.setLogin { copy(email = v, err = "") } }, "you@example.com",
            keyboard = KeyboardType.Email)
        PasswordField(lg.pw, lg.show, { v -> store.setLogin { copy(pw = v, err = "") } }) { store.setLogin { copy(show = !show) } }
        if (lg.err.isNotEmpty()) Text(lg.err, style = t(14f, 600, C.err))
        PrimaryButton("Sign in", { if (!lg.busy) store.login() }, Modifier.fillMaxWidth(), dim = lg.busy)
        if (lg.busy) Small("Signing in…", C.text2, 13.5f)
        Tap({ store.setLogin { copy(serverOpen = !serverOpen) } }) {
            Small("Server: $server", C.text2, 13.5f, 600)
        }
        if (lg.serverOpen) LabeledField("Server address", server, { v -> server = v; store.c.session.server = v },
            "https://…", keyboard = KeyboardType.Uri)
    }
}

/** The once-a-day identity gate: the device lock, or the password. */
@Composable
private fun DayCheckView(store: Store, dc: DayCheckState, name: String) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Gap(24)
        IconWell("key", C.brand50, C.brand, 56, 16, 28)
        Text("Confirm it's you", style = t(24f, 800, ls = -0.02f))
        Small(if (name.isEmpty()) "Once a day, confirm this phone is still in your hands."
            else "Signed in as $name. Once a day, confirm this phone is still in your hands.", C.text2, 15f)
        if (store.deviceLockAvailable()) SecondaryButton("Use Fingerprint or Screen Lock", { store.confirmWithDevice() },
            Modifier.fillMaxWidth(), icon = "key")
        PasswordField(dc.pw, dc.show, { v -> store.setDayCheck { copy(pw = v, err = "") } }) { store.setDayCheck { copy(show = !show) } }
        if (dc.err.isNotEmpty()) Text(dc.err, style = t(14f, 600, C.err))
        PrimaryButton("Confirm", { if (!dc.busy) store.confirmWithPassword() }, Modifier.fillMaxWidth(), dim = dc.busy)
    }
}
