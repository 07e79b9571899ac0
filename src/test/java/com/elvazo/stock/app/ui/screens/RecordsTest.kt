/*
 * Drives the admin record forms and each role's home screen in Robolectric by building every
 * screen with routeScreen and calling its blocks' callbacks as taps would. Each test starts a
 * StubServer, points the container's session at its URL and signs in, which builds a new Store
 * while the container and its repository carry over. Login, sync and staff creation finish off the
 * test thread, so await pumps the main looper until a condition holds. Records are entered through
 * forms or queued as ops, then pushed with sync before the test reads st.data.
 */
package com.elvazo.stock.app.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.routeScreen
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Role
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import com.elvazo.stock.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Admin records and the home screen of each role, through the screens the router builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val app = ApplicationProvider.getApplicationContext<ElvazoApplication>()
    private val c = app.container
    /**
     * Set by startAsAdmin, which every test must call first, since stopServer reads it after each
     * test.
     */
    private lateinit var server: StubServer
    private lateinit var st: Store
    /**
     * signIn reads passwords with getValue, so each account's password is added here before
     * signing in as it.
     */
    private val pws = hashMapOf(ADMIN to "first-Pass1")

    companion object {
        const val ADMIN = "admin@shop.test"

        // Added once per JVM before any test, since the app looks up the AndroidKeyStore provider.
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @After fun stopServer() = server.stop()

    /**
     * Polls for up to 20 seconds, running the main looper's posted work on each pass and sleeping
     * 20 ms between passes.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${st.ui().login.err} ${st.ui().dialog?.body}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(email: String) {
        st = Store(app)
        st.setLogin { copy(email = email, pw = pws.getValue(email)) }
        st.login()
        // A new Store starts signed in while the previous user's session stands: wait for this sign-in.
        await { !st.ui().login.busy }
        assertTrue(st.signedIn.value)
    }

    /**
     * The server must be running and the session pointed at it before signIn, since login talks to
     * it.
     */
    private fun startAsAdmin() {
        server = StubServer(ADMIN, pws.getValue(ADMIN)).start()
        c.session.server = server.url
        signIn(ADMIN)
    }

    /**
     * syncNow finishes on the test thread; the wait then covers ops the repository still lists for
     * the user.
     */
    private fun sync() {
        runBlocking { c.sync.syncNow() }
        await { c.repo.opsForUser().isEmpty() }
    }

    /**
     * Rebuilt from the current snapshots on each call, so blocks fetched earlier reflect an older
     * state.
     */
    private fun screen() = S(st, st.data.value, st.ui(), st.sync.value, st.newerApp.value).routeScreen()
    private inline fun <reified T : B> block(pick: (T) -> Boolean = { true }) =
        (screen().body as Body.Blocks).blocks.filterIsInstance<T>().first(pick)
    private fun input(label: String, v: String) = block<B.Input> { it.label == label }.onChange(v)
    /**
     * Queues a record op without going through the forms; its body is the JSON encoding of the
     * upsert.
     */
    private fun <T> upsert(kind: String, ser: KSerializer<T>, body: T) =
        st.enqueue(kind, apiJson.encodeToJsonElement(ser, body), Effects(), kind)

    /** Admin More → a record list → its add form. */
    private fun openAdd(list: String) {
        st.tab("amore")
        block<B.Menu> { m -> m.items.any { it.title == list } }.items.first { it.title == list }.onTap()
        screen().foot!!.primary.onTap()
        assertEquals("medit", st.ui().stack.last().s)
    }

    @Test fun adminAddsALocationAProductAndAStaffMember() {
        startAsAdmin()
        openAdd("Warehouses")
        input("Warehouse name", "Main store")
        input("Address", "1 Quay Road")
        screen().foot!!.primary.onTap()
        assertEquals("mlist", st.ui().stack.last().s)

        // The category is added from the product form's category picker.
        openAdd("Products")
        input("Product name", "Cola")
        input("Product code", "A1")
        // Saving "Drinks" in the sheet that onAdd opens creates the category, and the product ends
        // up in it.
        block<B.Select> { it.label == "Category" }.onAdd!!()
        (st.ui().sheet as SheetSpec.Text).onSave("Drinks")
        input("Price per unit (₦)", "1900.50")
        screen().foot!!.primary.onTap()
        sync()
        val wh = st.data.value.locations.single { it.name == "Main store" }
        assertEquals(LocationKind.WAREHOUSE to "1 Quay Road", wh.kind to wh.address)
        val cola = st.data.value.products.single { it.name == "Cola" }
        assertEquals(listOf("Drinks", "A1"), listOf(cola.category, cola.code))
        // 1900.50 naira × 100 = 190 050 kobo.
        assertEquals(190_050L, cola.price)
        // Editing it again starts from the kobo too.
        block<B.MRows>().rows.single().onTap()
        // 190 050 kobo shows as "1900.5", without the trailing zero.
        assertEquals("1900.5", block<B.Input> { it.label == "Price per unit (₦)" }.value)
        st.back()

        // A new staff member is created online; the admin is shown the temporary password.
        openAdd("Staff & assignments")
        input("Full name", "Wale Ade")
        // Typed with capitals; the record and the password are found below under the lowercased
        // email.
        input("Email", "Wale@Shop.test")
        block<B.MChips>().chips.single { it.label == "Main store" }.onTap()
        screen().foot!!.primary.onTap()
        await { st.ui().dialog != null }
        val dlg = st.ui().dialog!!
        assertEquals("Account created", dlg.title)
        assertEquals("mlist", st.ui().stack.last().s)
        // The password is the text between "this password: " and the next line break.
        pws["wale@shop.test"] = dlg.body.substringAfter("this password: ").substringBefore("\n")
        assertEquals(listOf(wh.id), st.data.value.staff.single { it.email == "wale@shop.test" }.locations)

        // The shown password signs the new keeper in.
        signIn("wale@shop.test")
        assertEquals(Role.WAREHOUSE_KEEPER, st.data.value.role)
    }

    @Test fun homeBuildsForEachRole() {
        startAsAdmin()
        upsert("category.upsert", CategoryUpsert.serializer(), CategoryUpsert("c1", "Drinks"))
        upsert("location.upsert", LocationUpsert.serializer(), LocationUpsert("w1", "Main store", LocationKind.WAREHOUSE))
        upsert("location.upsert", LocationUpsert.serializer(), LocationUpsert("s1", "Town shop", LocationKind.SHOP, supplierId = "w1"))
        sync()
        val staff = listOf(Triple("wk@shop.test", Role.WAREHOUSE_KEEPER, "w1"), Triple("sk@shop.test", Role.SHOP_KEEPER, "s1"),
            Triple("ca@shop.test", Role.CASHIER, "s1"))
        // One account per role is made straight through the API, each with one location and named
        // by the email's first two letters.
        for ((email, role, loc) in staff) pws[email] = runBlocking {
            c.api.createStaff(StaffUpsert(name = email.take(2), email = email, role = role, locations = listOf(loc)))
        }.temporaryPassword
        fun home() = (screen().body as Body.Home).m
        fun actions() = home().actions.map { it.label }

        assertEquals(listOf("Financial Records", "Credit Sales"), actions())
        assertEquals("All locations", home().location)
        // The admin's location pill narrows home to one shop.
        home().onLocation!!()
        (st.ui().sheet as SheetSpec.Opts).onPick("s1")
        assertEquals(listOf("View Inventory", "Upload Sales"), actions())
        assertEquals("Town shop", home().location)

        val expected = mapOf(
            "wk@shop.test" to listOf("Receive Stock", "Send Out"),
            "sk@shop.test" to listOf("Receive Delivery", "Request Stock"),
            "ca@shop.test" to listOf("Enter Figures", "Credit Sales"),
        )
        // Each sign-in makes a new Store, so the home tab is opened before reading its actions.
        for ((email, labels) in expected) {
            signIn(email)
            st.tab("home")
            assertEquals(email, labels, actions())
            assertTrue(email, home().greet.endsWith(", ${email.take(2)}"))
        }
        // The loop ends signed in as the cashier, so this is the cashier's home.
        assertEquals("Owed by customers", home().heroK)
    }
}
