/*
 * Drives the whole app as drawn, by finding nodes by their text, against a StubServer. It seeds
 * that server over plain HTTP the way an admin's console would. The env rule starts the server and
 * points the app's session at it before createAndroidComposeRule launches MainActivity, and
 * `store` reaches the same activity-scoped Store the screens use. Tests sign in through the form,
 * wait on texts, and then tap through screens, or call Store and screen builders directly inside
 * runOnIdle.
 */
package com.elvazo.stock.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.LoginRequest
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.PasswordChange
import com.elvazo.stock.api.ProductUpsert
import com.elvazo.stock.api.StaffCreated
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.SyncOp
import com.elvazo.stock.api.SyncPushRequest
import com.elvazo.stock.api.TokenResponse
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.MainActivity
import com.elvazo.stock.app.ui.screens.S
import com.elvazo.stock.app.ui.screens.locationSheet
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import com.elvazo.stock.stub.StubServer
import kotlinx.serialization.KSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/** The drawn app, driven by its texts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the lazy lists compose every block of a screen.
@Config(qualifiers = "w411dp-h4000dp")
class AppRootTest {
    /**
     * Assigned in env.before() for each test and read by `post`, by `op` through `post`, and by
     * env.after(), so it is never touched before the rule has run.
     */
    private lateinit var server: StubServer

    /** Key store and server first: the activity starts right after. */
    @get:Rule(order = 0) val env = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            // The view-model factory is a static singleton holding the first test's Application; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Only ADMIN with PW can sign in at first; seed() adds the other accounts.
            server = StubServer(ADMIN, PW).start()
            // The session must point at this server before the activity starts, or the first
            // screen would talk to whatever server the session already held.
            ApplicationProvider.getApplicationContext<ElvazoApplication>().container.session.server = server.url
        }
        override fun after() = server.stop()
    }

    /**
     * Order 1 puts the activity launch after env, which has order 0.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a field: rule.activity exists only once the activity has launched, and
     * each lookup returns the Store held by that activity's ViewModelStore.
     */
    private val store get() = ViewModelProvider(rule.activity)[Store::class.java]

    companion object {
        const val ADMIN = "boss@shop.test"
        const val PW = "first-Pass1"
        /**
         * Every route name that everyRouteDrawsForEachRole opens, one at a time, on top of "home"
         * for each signed-in role.
         */
        val ROUTES = listOf("home", "activity", "txn", "iss", "issues", "res", "rpt", "transit", "incoming", "inventory",
            "product", "ainv", "cond", "receive", "sendout", "tf", "rcvsel", "rin", "rd", "cr", "rt", "reqs", "rq", "rqd",
            "sc", "cntd", "rce", "done", "more", "amore", "help", "syncst", "pw", "mlist", "medit", "pimp", "up", "uploads",
            "upd", "rec", "sbr", "smr", "fins", "fin", "credits", "credit", "cpay", "notices")
    }

    /**
     * Polls for up to 60 seconds until at least one node carries exactly this text; on timeout
     * waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) = rule.waitUntil(60_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Types into the fields labelled Email and Password and taps Sign in without waiting; callers
     * then wait on a text from the next screen.
     */
    private fun signIn(email: String, pw: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(pw)
        rule.onNodeWithText("Sign in").performClick()
    }

    // ── the stand-in server, called as the admin's console would ──
    private fun <T, R> post(path: String, ser: KSerializer<T>, body: T, out: KSerializer<R>, token: String? = null): R {
        // Every path is placed under /api/v1 of the server's base URL.
        val c = URL("${server.url}/api/v1$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(apiJson.encodeToString(ser, body).toByteArray()) }
        // For status 400 and above the body comes from errorStream, so the check below fails with
        // the server's own message instead of an IOException from inputStream.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
        check(c.responseCode < 400) { text }
        return apiJson.decodeFromString(out, text)
    }

    /**
     * Signs in through the API and keeps only the access token, which `post` then sends as a
     * Bearer header.
     */
    private fun token(email: String, pw: String) =
        post("/auth/login", LoginRequest.serializer(), LoginRequest(email, pw), TokenResponse.serializer()).accessToken

    /**
     * Pushes exactly one sync op with a fresh random UUID and the current time, the body encoded
     * with the given serializer; the reply is decoded as plain JSON and dropped.
     */
    private fun <T> op(token: String, kind: String, ser: KSerializer<T>, body: T) = post("/sync/push", SyncPushRequest.serializer(),
        SyncPushRequest(listOf(SyncOp(java.util.UUID.randomUUID().toString(), kind, apiJson.encodeToJsonElement(ser, body), Instant.now().toString()))),
        kotlinx.serialization.json.JsonElement.serializer(), token)

    /** A warehouse, a shop, a product, and one staff member per other role with a password of their own. */
    private fun seed(): Map<Role, String> {
        // Every seeding call runs under the admin's token.
        val t = token(ADMIN, PW)
        op(t, OpKind.LOCATION_UPSERT, LocationUpsert.serializer(), LocationUpsert("l-wh1", "Main Warehouse", LocationKind.WAREHOUSE))
        op(t, OpKind.LOCATION_UPSERT, LocationUpsert.serializer(), LocationUpsert("l-sh1", "Town Shop", LocationKind.SHOP))
        op(t, OpKind.CATEGORY_UPSERT, CategoryUpsert.serializer(), CategoryUpsert("c-1", "Building"))
        op(t, OpKind.PRODUCT_UPSERT, ProductUpsert.serializer(), ProductUpsert("p-1", "CEM50", "Cement 50kg", "c-1", StockUnit.CARTON))
        return mapOf(Role.SHOP_KEEPER to "l-sh1", Role.WAREHOUSE_KEEPER to "l-wh1", Role.CASHIER to "l-sh1").map { (role, loc) ->
            val email = "${role.name.lowercase()}@shop.test"
            // A null id means a new user, and the reply carries a temporary password.
            val made = post("/users", StaffUpsert.serializer(), StaffUpsert(null, role.label, email, role = role, locations = listOf(loc)),
                StaffCreated.serializer(), t)
            // Signs in with the temporary password and sets PW, so every seeded account, the admin
            // included, signs in with the same PW.
            post("/auth/password/change", PasswordChange.serializer(), PasswordChange(made.temporaryPassword, PW),
                kotlinx.serialization.json.JsonElement.serializer(), token(email, made.temporaryPassword))
            // The returned map holds the three staff plus the admin, in that order, and
            // everyRouteDrawsForEachRole signs in as each in turn.
            role to email
        }.toMap() + (Role.ADMIN to ADMIN)
    }

    @Test fun signInThroughTheFormShowsHome() {
        signIn(ADMIN, PW)
        // The "Issues" text only shows once the signed-in home screen has drawn.
        waitFor("Issues")
        rule.onNodeWithText("Sign in").assertDoesNotExist()
        rule.onNodeWithText("Home").assertExists()
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitFor("No notifications yet")
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        signIn(ADMIN, "not-it")
        // This exact message comes from the server's error reply, and the form stays on screen.
        waitFor("Wrong email or password.")
        rule.onNodeWithText("Sign in").assertExists()
    }

    @Test fun aSheetPickReachesItsCallerAndCloses() {
        // Seeding first lets the store learn the location names after sign-in, so the sheet can
        // show "Main Warehouse" for l-wh1.
        seed()
        signIn(ADMIN, PW)
        waitFor("Issues")
        var picked: String? = null
        // runOnIdle opens the sheet on the main thread, outside any composition.
        rule.runOnIdle {
            val st = store
            S(st, st.data.value, st.ui(), st.sync.value).locationSheet("Choose location", listOf("ALL", "l-wh1", "l-sh1"), "ALL") { picked = it }
        }
        waitFor("Main Warehouse")
        rule.onNodeWithText("Main Warehouse").performClick()
        rule.waitForIdle()
        // The option is tapped by its name, but the callback must receive the id.
        assertEquals("l-wh1", picked)
        assertNull(store.ui().sheet)
    }

    @Test fun aTextSheetSavesWhatIsTyped() {
        signIn(ADMIN, PW)
        waitFor("More")
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Products", substring = true).performClick()
        // The text may sit on more than one node, so only the first clickable match is tapped.
        rule.onAllNodes(hasText("Add Product") and hasClickAction()).onFirst().performClick()
        rule.onNodeWithText("Add New").performClick()
        rule.onNode(hasSetTextAction() and hasText("Category name")).performTextInput("Noodles")
        rule.onAllNodes(hasText("Add Category") and hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
        assertNull(store.ui().sheet)
        // Nothing was seeded, so the typed category must be the only one.
        assertEquals(listOf("Noodles"), store.data.value.categories.map { it.name })
    }

    @Test fun aDialogActionRuns() {
        signIn(ADMIN, PW)
        waitFor("More")
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Sign out").performClick()
        // The capitalised "Sign Out" is the confirm button in the dialog that the menu's "Sign
        // out" opened.
        rule.onNodeWithText("Sign Out").performClick()
        waitFor("Sign in")
        rule.onNodeWithText("Email").assertExists()
    }

    @Test fun everyRouteDrawsForEachRole() {
        val staff = seed()
        val failed = mutableListOf<String>()
        // Every seeded role signs in through the same form and walks through the same routes.
        for ((role, email) in staff) {
            signIn(email, PW)
            // Waiting on the role as well keeps a later pass from going ahead on the previous
            // user's data.
            rule.waitUntil(60_000) { store.signedIn.value && store.data.value.me?.role == role }
            for (r in ROUTES) {
                rule.runOnIdle {
                    val st = store
                    // An empty draft map resets any form state a previous route left behind.
                    st.go(listOf(Route("home"), Route(r)), d = emptyMap())
                    // The builder alone first, so a throwing one is named and skipped.
                    runCatching { S(st, st.data.value, st.ui(), st.sync.value).routeScreen() }
                        .onFailure { failed += "$role $r: $it"; st.go(listOf(Route("home"))) }
                }
                // A failure while composing surfaces here; it is wrapped so the message names the
                // role and the route.
                try { rule.waitForIdle() } catch (e: Throwable) { throw AssertionError("$role $r draws", e) }
                // Change password's three fields hide what is typed.
                if (r == "pw") rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).assertCountEquals(3)
            }
            // signOut only opens a confirm dialog, and the "Sign Out" tap below carries it out.
            rule.runOnIdle { store.signOut() }
            rule.onNodeWithText("Sign Out").performClick()
            waitFor("Sign in")
            // The email field keeps its text after sign-out, so it is cleared for the next signIn
            // to type into.
            rule.onNodeWithText("Email").performTextClearance()
        }
        // Each builder that threw was recorded as "role route: exception", and all of them are
        // reported here together.
        assertEquals(emptyList<String>(), failed)
    }
}
