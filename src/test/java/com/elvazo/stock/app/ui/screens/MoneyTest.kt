/*
 * Checks the money side against a StubServer: sales uploads and their review, product import, the
 * cashier's finance figures and credit sales, the reopening of a pre-order issue, and the loading
 * of reports. Each test signs in as admin in @Before; seed() then queues a shop, imports two
 * products through the API, and syncs. Amounts the user types are in naira with thousands
 * separators, while the stored figures the tests check are in hundredths, so ₦500 short is stored
 * as -50,000. Screens are built with routeScreen and driven by tapping their blocks and footers.
 */
package com.elvazo.stock.app.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.routeScreen
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.FinanceStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.model.UploadStatus
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import com.elvazo.stock.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sales uploads, product import, the cashier's figures and credit, and the reports, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * Two products for import; the cashier flow uses Cola.
     */
    private val products = "Product Name,Category,Unit,Price\nCola,Drinks,Carton,2500\nChips,Snacks,Packet,500\n"
    // ₦5,000 of sales at a shop holding no stock yet.
    private val sales = "Product Name,Quantity Sold,Gross Sales\nCola,2,5000\n"
    private val server = StubServer("admin@shop.test", "admin-pass-1").start()
    private val app = ApplicationProvider.getApplicationContext<ElvazoApplication>()
    private lateinit var st: Store

    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun signIn() {
        // The session must point at this server before the Store is made.
        app.container.session.server = server.url
        st = Store(app)
        login("admin@shop.test", "admin-pass-1")
    }

    @After fun stop() = server.stop()

    private fun s() = S(st, st.data.value, st.ui(), st.sync.value)
    private fun screen() = s().routeScreen()
    /**
     * Every block of type T in the top screen's body; it throws if the body is not Blocks.
     */
    private inline fun <reified T : B> blocks() = (screen().body as Body.Blocks).blocks.filterIsInstance<T>()

    /**
     * Same wait as a polling loop: it idles the main looper, sleeps 20 ms, and fails after 20
     * seconds, naming what it waited for.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun login(email: String, pw: String) {
        st.setLogin { copy(email = email, pw = pw) }
        st.login()
        until("sign-in") { st.signedIn.value && st.data.value.me?.email == email }
    }

    /** A shop and two products, added by the admin. */
    private fun seed(): String {
        // The shop is queued locally; the last two arguments are the op's label and its record id.
        st.enqueue("location.upsert", apiJson.encodeToJsonElement(LocationUpsert.serializer(),
            LocationUpsert("S-1", "Market Shop", LocationKind.SHOP)), Effects(), "Shop Market Shop", "S-1")
        runBlocking { st.c.api.importProducts(products.toByteArray(), "products.csv", StockUnit.CARTON, null, true) }
        st.syncNow()
        // Waits for both the queued shop and the imported products to arrive, and for the outbox
        // to empty.
        until("seed") { st.data.value.shops().size == 1 && st.data.value.products.size == 2 && st.data.value.ops.isEmpty() }
        return st.data.value.shops().single()
    }

    /** An applied upload opens an awaiting record; its shop's cashier signs in. */
    private fun cashierWithRecord() {
        val shop = seed()
        val pw = runBlocking {
            val up = st.c.api.uploadSales(sales.toByteArray(), "sales.csv", shop)
            // Applying the upload is what opens the shop's awaiting finance record.
            st.c.api.uploadAction(up.id, "apply")
            // The cashier is tied to the seeded shop, so that shop's record shows after sign-in.
            st.c.api.createStaff(StaffUpsert(null, "Cara", "cara@shop.test", role = Role.CASHIER, locations = listOf(shop)))
        }.temporaryPassword
        st.signOut()
        // signOut only asks; this tap confirms it.
        st.ui().dialog!!.actions.first { it.label == "Sign Out" }.onTap()
        login("cara@shop.test", pw)
        until("the record") { st.data.value.financeRecords.isNotEmpty() }
    }

    /** The cashier enters ₦1,000 deposited, ₦2,000 on credit and ₦1,500 at hand against ₦5,000 of sales. */
    private fun enterFigures() {
        st.tab("fins")
        blocks<B.Rows>().single().rows.single().onTap()
        // 1,000 + 2,000 + 1,500 = 4,500 against 5,000 of sales, leaving 500 short, which the
        // banner shows before submitting.
        st.setD("cash" to "1,000", "credit" to "2,000", "hand" to "1,500")
        assertTrue(blocks<B.Banner>().any { it.title == "₦500.00 short" })
        screen().foot!!.primary.onTap()
        st.ui().dialog!!.actions.first { it.label == "Submit" }.onTap()
    }

    @Test fun financeFiguresWithAShortage() {
        cashierWithRecord()
        enterFigures()
        val done = st.ui().done!!
        assertEquals("Discrepancy recorded", done.title)
        // "View Record" opens the record itself.
        screen().foot!!.secondary!!.onTap()
        // Before sync the record is opened by its temporary id.
        assertEquals(Route("fin", mapOf("id" to done.tempId)), st.ui().stack.last())
        until("the synced record") { st.data.value.ops.isEmpty() }
        val r = st.data.value.financeRecords.single()
        assertEquals(FinanceStatus.DISCREPANCY, r.status)
        // ₦500 short, stored in hundredths as -50,000, and the ₦2,000 on credit as 200,000.
        assertEquals(-50_000L, r.difference)
        assertEquals(200_000L, st.data.value.creditSales.single().amount)
    }

    @Test fun creditPayment() {
        cashierWithRecord()
        enterFigures()
        until("the credit sale") { st.data.value.ops.isEmpty() && st.data.value.creditSales.size == 1 }
        st.tab("credits")
        blocks<B.Rows>().single().rows.single().onTap()
        screen().foot!!.primary.onTap()
        // The payment form starts on the whole balance.
        assertEquals("2000", s().ds("payAmt"))
        st.setD("payAmt" to "500")
        screen().foot!!.primary.onTap()
        // 2,000 - 500 leaves ₦1,500, which is 150,000 in hundredths.
        assertEquals(Fmt.naira(150_000) + " still owed", st.ui().toast)
        until("the synced payment") { st.data.value.ops.isEmpty() && st.data.value.creditSales.single().paid == 50_000L }
    }

    @Test fun salesUploadReviewedAndApplied() {
        val shop = seed()
        s().startUpload(shop)
        blocks<B.FilePick>().single().onPick()
        // The extra Fanta row names no known product, so review lists it as skipped.
        st.filePicked("sales.csv", (sales + "Fanta,1,300\n").toByteArray())
        until("the review") { st.ui().stack.last().s == "upd" }
        // The unknown row is matched by hand to Cola and read again.
        blocks<B.Skips>().single().rows.single().onMap!!()
        (st.ui().sheet as SheetSpec.Prod).onPick!!(st.data.value.products.first { it.name == "Cola" }.id)
        until("the matched row") { blocks<B.Skips>().isEmpty() }
        // Once mapped, the Fanta row is folded into Cola, which now shows two rows.
        assertEquals("Cola (2 rows)", blocks<B.Cmp>().single().rows.single().name)
        screen().foot!!.primary.onTap()
        st.ui().dialog!!.actions.first { it.label == "Update Inventory" }.onTap()
        until("the applied upload") { st.data.value.uploads.singleOrNull()?.status == UploadStatus.APPLIED }
        // Applying the upload opens the shop's finance record as awaiting.
        assertEquals(FinanceStatus.AWAITING, st.data.value.financeRecords.single().status)
    }

    @Test fun preOrderReopenedOfflineOwesNothing() {
        val shop = seed()
        // Sales of 2 Cola at a shop holding none raise a sales issue.
        runBlocking { st.c.api.uploadAction(st.c.api.uploadSales(sales.toByteArray(), "sales.csv", shop).id, "apply") }
        st.syncNow()
        until("the sales issue") { st.data.value.issues.size == 1 }
        val id = st.data.value.issues.single().id
        st.push("iss", "id" to id)
        screen().foot!!.primary.onTap()
        blocks<B.Radio>().single().options.first { it.label == "Pre-order" }.onTap()
        st.setD("note" to "Paid in advance")
        screen().foot!!.primary.onTap()
        // The pre-order leaves the 2 sold as owed.
        until("the pre-order") { st.data.value.ops.isEmpty() && st.data.value.issueById[id]!!.owed == 2L }
        // Offline from here, so what follows shows only local changes.
        server.stop()
        screen().foot!!.secondary!!.onTap()
        blocks<B.Btn>().single { it.label == "Reopen Issue" }.onTap()
        (st.ui().sheet as SheetSpec.Text).onSave("The supplier cancelled")
        // Reopening clears what is owed at once, before any sync.
        assertEquals(0L, st.data.value.issueById[id]!!.owed)
        assertTrue(blocks<B.Banner>().none { it.title.startsWith("Pre-order") })
    }

    @Test fun unreadableSalesFileShowsWhy() {
        val shop = seed()
        s().startUpload(shop)
        blocks<B.FilePick>().single().onPick()
        // This header lacks the columns the sales file needs, so reading it fails.
        st.filePicked("bad.csv", "Product,Price\nCola,250\n".toByteArray())
        until("the failure") { s().ds("stage") == "failed" }
        assertTrue(blocks<B.Banner>().single().text.startsWith("bad.csv"))
        assertEquals("Choose Another File", screen().foot!!.primary.label)
    }

    @Test fun productImportPreview() {
        s().startProductImport()
        blocks<B.FilePick>().single().onPick()
        st.filePicked("products.csv", products.toByteArray())
        until("the preview") { s().ds("stage") == "review" }
        assertEquals("Review Import", screen().title)
        // The first tally counts the 2 new products and the rest are zero.
        assertEquals(listOf("2", "0", "0", "0"), blocks<B.Tally>().single().items.map { it.v })
        assertEquals("Import 2 Products", screen().foot!!.primary.label)
        // The preview adds nothing until the import is confirmed.
        assertTrue(st.data.value.products.isEmpty())
    }

    @Test fun reportsLoad() {
        seed()
        // The key matches the route except for "smr", whose data is kept under "sm".
        for ((route, key) in listOf("sbr" to "sbr", "rec" to "rec", "smr" to "sm")) {
            st.go(listOf(Route("amore"), Route(route)))
            // Runs the screen's loader to completion before checking its results.
            runBlocking { screen().load!!.run() }
            assertEquals("", s().vs("${key}Err"))
            assertNotNull(route, s().vAny<Any>(key))
            assertTrue(route, blocks<B.Loading>().isEmpty())
        }
    }
}
