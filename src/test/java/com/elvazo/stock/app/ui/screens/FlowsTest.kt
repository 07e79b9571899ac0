/*
 * Runs whole stock jobs (receiving, transfers, counts, issues, returns and requests) by tapping
 * the actions of screens that routeScreen builds from a Store, never by drawing them. world()
 * starts a StubServer, signs in as admin, queues the places and catalogue, syncs them, and creates
 * one keeper per place; the tests then sign in as a keeper, work offline or sync, and check the
 * queued ops, the local quantities and the server's records. Each signIn makes a new Store on the
 * shared app container, so the outbox, repository and API carry over between users.
 */
package com.elvazo.stock.app.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.ManufacturerUpsert
import com.elvazo.stock.api.PersonUpsert
import com.elvazo.stock.api.ProductUpsert
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.VehicleUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.LineDraft
import com.elvazo.stock.app.ui.Route
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.routeScreen
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.DocStatus
import com.elvazo.stock.model.DocType
import com.elvazo.stock.model.IssueKind
import com.elvazo.stock.model.IssueStatus
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.PersonType
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import com.elvazo.stock.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stock jobs, driven through the screens the router builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    /**
     * One application per test; the container holds the session, repository, sync engine and API
     * that every Store made here shares.
     */
    private val app = ApplicationProvider.getApplicationContext<ElvazoApplication>()
    private val c = app.container
    /**
     * Nullable so that stopServer does nothing for a test that never called world().
     */
    private var server: StubServer? = null
    private lateinit var st: Store
    /**
     * Each email's current password, filled in by world(); staff keep their temporary one.
     */
    private val pws = HashMap<String, String>()

    companion object {
        const val ADMIN = "admin@shop.test"
        const val WK = "wk@shop.test"
        const val SK = "sk@shop.test"

        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @After fun stopServer() { server?.stop() }

    /**
     * Idles the main looper so posted work runs, and sleeps briefly so background calls can
     * finish; after 20 seconds it fails and shows the last sign-in error, the likeliest cause.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${st.ui().login.err}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(email: String) {
        // A new Store per sign-in, so no screen or draft state carries over from the previous
        // user.
        st = Store(app)
        // getValue throws for an email that world() never gave a password.
        st.setLogin { copy(email = email, pw = pws.getValue(email)) }
        st.login()
        await { !st.ui().login.busy && st.data.value.me?.email == email }
    }

    private fun sync() {
        runBlocking { c.sync.syncNow() }
        // The push is done only once this user's outbox is empty.
        await { c.repo.opsForUser().isEmpty() }
    }

    // The screen on top, built as AppRoot builds it.
    private fun s() = S(st, st.data.value, st.ui(), st.sync.value, st.newerApp.value)
    private fun screen() = s().routeScreen()
    private fun data() = st.data.value
    /**
     * The first block of type T that matches; it throws if the body is not Blocks or nothing
     * matches.
     */
    private inline fun <reified T : B> block(pick: (T) -> Boolean = { true }) =
        (screen().body as Body.Blocks).blocks.filterIsInstance<T>().first(pick)
    /**
     * Taps the screen's main footer action, and fails if the screen has no footer.
     */
    private fun primary() = screen().foot!!.primary.onTap()
    /**
     * Only valid while an options sheet is open.
     */
    private fun pick(id: String) = (st.ui().sheet as SheetSpec.Opts).onPick(id)
    private fun <T> upsert(kind: String, ser: KSerializer<T>, body: T) =
        st.enqueue(kind, apiJson.encodeToJsonElement(ser, body), Effects(), kind)

    /** A warehouse w1 supplying shop s1, product p1, maker m1, van v1, driver d1, and a keeper for each place. */
    private fun world() {
        server = StubServer(ADMIN, "first-Pass1").start()
        c.session.server = server!!.url
        pws[ADMIN] = "first-Pass1"
        signIn(ADMIN)
        upsert("category.upsert", CategoryUpsert.serializer(), CategoryUpsert("c1", "Drinks"))
        upsert("location.upsert", LocationUpsert.serializer(), LocationUpsert("w1", "Main store", LocationKind.WAREHOUSE))
        // s1's supplier is w1, which startRequest uses as the default target.
        upsert("location.upsert", LocationUpsert.serializer(), LocationUpsert("s1", "Town shop", LocationKind.SHOP, supplierId = "w1"))
        upsert("product.upsert", ProductUpsert.serializer(), ProductUpsert("p1", "A1", "Cola", "c1", StockUnit.CARTON))
        upsert("manufacturer.upsert", ManufacturerUpsert.serializer(), ManufacturerUpsert("m1", "Acme"))
        upsert("vehicle.upsert", VehicleUpsert.serializer(), VehicleUpsert("v1", "Van", "KJA-1"))
        upsert("person.upsert", PersonUpsert.serializer(), PersonUpsert("d1", "Dan", type = PersonType.DRIVER))
        // Syncing here means the staff sign-ins below find the places already on the server.
        sync()
        for ((email, role, loc) in listOf(Triple(WK, Role.WAREHOUSE_KEEPER, "w1"), Triple(SK, Role.SHOP_KEEPER, "s1"))) {
            // Staff are made straight through the API, and their temporary password is stored as
            // their sign-in password.
            pws[email] = runBlocking { c.api.createStaff(StaffUpsert(name = email.take(2), email = email, role = role, locations = listOf(loc))) }.temporaryPassword
        }
    }

    /** The Done screen, after its change synced, names the server's record [id], and View Record opens it. */
    private fun assertDoneOpens(id: String) {
        // Lets the sync's results reach the Store before the Done screen is rebuilt.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, block<B.Hero>().id)
        screen().foot!!.secondary!!.onTap()
        // The opened record has loaded when no Empty block stands in for it.
        assertTrue((screen().body as Body.Blocks).blocks.none { it is B.Empty })
    }

    /** Receive Stock: maker, product line and delivery-note photo, then the confirm dialog. */
    private fun receiveFromMaker(qty: Long) {
        s().startReceive()
        block<B.Select>().onTap(); pick("m1")
        // A delivery-note photo is set along with the line, as the receipt asks for one.
        st.setD("lines" to listOf(LineDraft("p1", qty)), "photo" to "f-note")
        primary()
        st.ui().dialog!!.actions.first { it.label == "Confirm Receipt" }.onTap()
    }

    /** Stock count at w1 with 5 counted against none on record. */
    private fun countFive() {
        s().startCount()
        // The count at w1 has exactly one row, for p1.
        block<B.Count>().rows.single().onTap()
        (st.ui().sheet as SheetSpec.Count).onSave(5, 0, Condition.DAMAGED)
        // Two taps go through the count's two footer steps to submit.
        primary()
        primary()
    }

    @Test fun receiptFromManufacturerIsQueuedWithItsMovements() {
        world(); signIn(WK)
        // Offline, the receipt stays in the outbox, where its body and effects can be read.
        server!!.stop()
        receiveFromMaker(12)
        assertEquals("Stock received", st.ui().done!!.title)
        val op = c.repo.opsForUser().single()
        assertEquals("receipt.create", op.kind)
        assertEquals("m1", op.body.jsonObject["manufacturer_id"]!!.jsonPrimitive.content)
        // One movement of 12 GOOD cartons into w1.
        assertEquals(listOf(Movement("w1", "p1", Condition.GOOD, 12)), op.effects.movements)
        assertEquals("Acme", op.effects.docs.single().manufacturer)
        // Counted at once, before the server has seen it.
        assertEquals(12L, data().qty("w1", "p1"))
    }

    @Test fun shortDeliveryRaisesADiscrepancy() {
        world(); signIn(WK)
        receiveFromMaker(10); sync()
        // The transfer starts with w1's 10 received cartons, all of which go out on it.
        s().startTransfer("shop")
        st.setD("lines" to listOf(LineDraft("p1", 10)))
        primary()
        block<B.Select> { it.label == "Vehicle" }.onTap(); pick("v1")
        block<B.Select> { it.label == "Driver" }.onTap(); pick("d1")
        // Two steps go by before the vehicle photo is confirmed.
        primary(); primary()
        st.setD("photoVeh" to "f-van"); block<B.Confirm>().onTap()
        primary()
        assertEquals("In Transit", st.ui().done!!.title)
        sync()
        val tr = data().docs.single { it.type == DocType.TRANSFER }
        assertDoneOpens(tr.id)
        assertEquals(DocStatus.TRANSIT to "s1", tr.status to tr.to)
        // Received 10, sent 10, so w1 is left with 0.
        assertEquals(0L, data().qty("w1", "p1"))

        signIn(SK)
        s().startReceiving(tr.id)
        block<B.Recv>().rows.single().onTap()
        (st.ui().sheet as SheetSpec.Count).onSave(8, 0, Condition.DAMAGED)
        primary()
        // Receiving fewer than were sent opens a dialog, and Raise Discrepancy takes the flow to
        // the issue form.
        st.ui().dialog!!.actions.first { it.label == "Raise Discrepancy" }.onTap()
        block<B.Radio>().options.first().onTap()
        st.setD("remarks" to "Two cartons short")
        primary()
        assertEquals("Discrepancy raised", st.ui().done!!.title)
        sync()
        val iss = data().issues.single()
        assertDoneOpens(iss.id)
        // 10 sent minus 8 received gives a shortfall of 2, so `over` is false.
        assertEquals(Triple(IssueKind.DELIVERY, 2L, false), Triple(iss.kind, iss.qty, iss.over))
        assertEquals(DocStatus.QUARANTINED, data().docById[tr.id]!!.status)
        // The shop's stock holds what arrived (8), not what was sent.
        assertEquals(8L, data().qty("s1", "p1"))
    }

    @Test fun countWithAVarianceRaisesACountIssue() {
        world(); signIn(WK)
        countFive()
        assertEquals("cntd", st.ui().done!!.record)
        sync()
        assertDoneOpens(data().counts.single().id)
        val iss = data().issues.single()
        // 5 counted against 0 on record gives 5, and `over` is true because more were found.
        assertEquals(Triple(IssueKind.COUNT, 5L, true), Triple(iss.kind, iss.qty, iss.over))
        // Count differences don't move stock until Admin decides.
        assertEquals(0L, data().qty("w1", "p1"))
    }

    @Test fun adminResolvesAnIssue() {
        world(); signIn(WK)
        countFive(); sync()
        signIn(ADMIN)
        val iss = data().issues.single()
        st.push("iss", "id" to iss.id)
        primary()
        block<B.Radio>().options.first { it.label == "Accepted" }.onTap()
        st.setD("note" to "Found on the top shelf")
        primary()
        assertEquals("Issue resolved", st.ui().done!!.title)
        sync()
        assertEquals(IssueStatus.RESOLVED, data().issueById[iss.id]!!.status)
        // Accepting the count issue books the 5 into w1 after sync.
        assertEquals(5L, data().qty("w1", "p1"))
    }

    @Test fun returnWithNoLinesOpensForChecking() {
        world()
        // The admin Store from world() stays signed in, with the server gone.
        server!!.stop()
        val ret = Doc("RT-9", DocType.RETURN, DocStatus.TRANSIT, "s1", "w1", "2026-12-01T09:00:00Z", "sk")
        // The return is only queued, with no lines, and its doc shows locally through the effects.
        st.enqueue("return.create", JsonObject(emptyMap()), Effects(docs = listOf(ret)), "Return")
        st.startFlow(listOf(Route("home"), Route("rin", mapOf("id" to ret.id))), mapOf("flow" to "rin", "txId" to ret.id))
        assertEquals("Receive Return", screen().title)
        // With no lines nothing is flagged, and the return simply opens for checking.
        assertTrue((screen().body as Body.Blocks).blocks.none { it is B.Banner })
    }

    @Test fun stockRequestIsCreatedEditedAndDeleted() {
        world(); signIn(SK)
        s().startRequest(null)
        // The shop's supplier is the default warehouse.
        assertEquals("w1", st.ui().d["to"])
        st.setD("lines" to listOf(LineDraft("p1", 4)))
        primary()
        assertEquals("Request sent", st.ui().done!!.title)
        sync()
        val rq = data().requests.single()
        assertDoneOpens(rq.id)

        s().startRequest(rq.id)
        // Editing loads the saved lines back into the draft.
        assertEquals(listOf(LineDraft("p1", 4)), s().lines())
        st.setD("lines" to listOf(LineDraft("p1", 7)))
        primary()
        sync()
        // The edit replaces the line's 4 with 7 on the server.
        assertEquals(listOf(7L), data().requests.single().lines.map { it.qty })

        st.push("rqd", "id" to rq.id)
        screen().foot!!.secondary!!.onTap()
        st.ui().dialog!!.actions.first { it.label == "Delete Request" }.onTap()
        sync()
        // The deleted request may still be listed, but only with its deleted flag set.
        assertTrue(data().requests.none { it.id == rq.id && !it.deleted })
    }

    @Test fun requestStillQueuedIsRewrittenThenDropped() {
        world(); signIn(SK)
        // Offline, both the create and the edit stay in the outbox.
        server!!.stop()
        s().startRequest(null)
        st.setD("lines" to listOf(LineDraft("p1", 4)))
        primary()
        val id = data().requests.single().id
        s().startRequest(id)
        st.setD("lines" to listOf(LineDraft("p1", 7)))
        primary()
        // The queued create carries the edit; no separate edit op.
        val op = c.repo.opsForUser().single()
        assertEquals("request.create", op.kind)
        assertEquals("7", op.body.jsonObject["lines"]!!.jsonArray.single().jsonObject["qty"]!!.jsonPrimitive.content)
        st.push("rqd", "id" to id)
        screen().foot!!.secondary!!.onTap()
        st.ui().dialog!!.actions.first { it.label == "Delete Request" }.onTap()
        // Deleting a request that was never sent removes its queued create, leaving nothing to
        // push.
        assertTrue(c.repo.opsForUser().isEmpty())
    }

    @Test fun lineQuantityOfZeroIsRefused() {
        world(); signIn(WK)
        s().startReceive()
        block<B.Select>().onTap(); pick("m1")
        st.setD("lines" to listOf(LineDraft("p1", 1)), "photo" to "f-note")
        // One minus takes the quantity from 1 to 0.
        block<B.Lines>().lines.single().onMinus()
        assertEquals(listOf(LineDraft("p1", 0)), s().lines())
        primary()
        // No confirm dialog means the zero line was refused before submitting.
        assertNull(st.ui().dialog)
        assertEquals("Enter a quantity.", block<B.Lines>().lines.single().err)
        assertEquals("Add at least one product with a quantity.", screen().foot!!.err)
        assertFalse(c.repo.opsForUser().any { it.kind == "receipt.create" })
    }
}
