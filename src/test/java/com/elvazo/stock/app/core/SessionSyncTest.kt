/*
 * Tests drive a real Store and the app's Container through sign-in, the offline op queue and token
 * renewal against a StubServer started inside each test. startServer must run first because it
 * points the session at the server's url, and signIn goes through Store.login, spinning the main
 * looper until the attempt ends. Sync is run with runBlocking on syncNow, and results are read
 * from the repository data, the session and the sync status.
 */
package com.elvazo.stock.app.core

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.Container
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.model.Category
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import com.elvazo.stock.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, the offline queue and token renewal, through the app's container against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionSyncTest {
    private var server: StubServer? = null
    private val app = ApplicationProvider.getApplicationContext<ElvazoApplication>()
    private val c: Container = app.container

    companion object {
        const val EMAIL = "admin@shop.test"
        const val PASSWORD = "first-Pass1"

        // The phone's key store, before any app start.
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * The access token lifetime goes in through a system property set before the server starts.
     * The renewal tests pass 2 and then sleep 2.1 seconds so the token has run out by their next
     * sync.
     */
    private fun startServer(accessTtl: Int = 900) {
        System.setProperty("stub.accessTtl", accessTtl.toString())
        server = StubServer(EMAIL, PASSWORD).start()
        c.session.server = server!!.url
    }

    @After fun stopServer() { server?.stop() }

    /** Runs the main looper until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Fails with "timed out" after 20 seconds. Each pass runs the tasks queued on the main
        // looper, then sleeps so background work can move on.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Signs in from the login screen's fields. */
    private fun signIn(password: String = PASSWORD): Store {
        val store = Store(app)
        // The email has padding and capitals, yet the first test expects the account email to
        // equal EMAIL, so sign-in has to trim and lower-case it.
        store.setLogin { copy(email = " Admin@Shop.test ", pw = password) }
        store.login()
        // Stops on success or on a shown error, so a wrong password returns too instead of timing
        // out.
        await { !store.ui().login.busy && (store.signedIn.value || store.ui().login.err.isNotEmpty()) }
        return store
    }

    /**
     * Returns the queued op's clientId. The Effects put the category into local data before any
     * sync, which the offline test relies on.
     */
    private fun queueCategory(store: Store, id: String) = store.enqueue(
        "category.upsert", apiJson.encodeToJsonElement(CategoryUpsert.serializer(), CategoryUpsert(id, "Drinks")),
        Effects(categories = listOf(Category(id, "Drinks"))), "Category Drinks",
    )

    @Test fun signInStoresTheSessionAndPullsTheAccount() {
        startServer()
        val refused = signIn("wrong")
        assertFalse(refused.signedIn.value)
        assertEquals("Wrong email or password.", refused.ui().login.err)

        val store = signIn()
        assertTrue(store.signedIn.value)
        assertTrue(c.session.signedIn)
        assertEquals(EMAIL, c.repo.data.value.me?.email)
        // Tokens are kept encrypted at rest.
        val stored = app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("refresh", null)
        // The raw preference value must differ from the in-memory refresh token.
        assertNotEquals(c.session.refreshToken, stored)
    }

    @Test fun queuedOpIsPushedAckedThenPulled() {
        startServer()
        val store = signIn()
        queueCategory(store, "c-test0001")
        assertTrue(runBlocking { c.sync.syncNow() })
        // syncNow can return before the outbox is cleared, so the test still waits for it.
        await { c.repo.opsForUser().isEmpty() }
        val data = c.repo.data.value
        // The op is gone from the outbox, so the category now comes from the server's pull.
        assertEquals(listOf("Drinks"), data.categories.filter { it.id == "c-test0001" }.map { it.name })
        // A positive cursor shows that a pull ran after the push.
        assertTrue(data.cursor > 0)
        assertEquals(null, c.sync.status.value.lastError)
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() {
        startServer(accessTtl = 2)
        signIn()
        val oldRefresh = c.session.refreshToken
        Thread.sleep(2_100)
        assertTrue(runBlocking { c.sync.syncNow() })
        // A changed refresh token shows that the expired access token was renewed.
        assertNotEquals(oldRefresh, c.session.refreshToken)
        assertTrue(c.session.signedIn)
        assertFalse(c.signedOut.value)
    }

    @Test fun refusedRefreshSignsOut() {
        startServer(accessTtl = 2)
        val store = signIn()
        // The server forgets the refresh token; the access token then runs out.
        runBlocking { c.api.logout() }
        Thread.sleep(2_100)
        // With the refresh refused, the sync reports failure and the session ends.
        assertFalse(runBlocking { c.sync.syncNow() })
        assertFalse(c.session.signedIn)
        await { !store.signedIn.value }
        assertEquals("Please sign in again.", c.sync.status.value.lastError)
    }

    @Test fun offlineKeepsTheOpPending() {
        startServer()
        val store = signIn()
        // The server is stopped after sign-in, so queueing still works but the push cannot reach
        // it.
        server!!.stop()
        val id = queueCategory(store, "c-test0002")
        assertFalse(runBlocking { c.sync.syncNow() })
        assertEquals(listOf("pending"), c.repo.opsForUser().filter { it.clientId == id }.map { it.status })
        assertFalse(c.sync.status.value.online)
        assertTrue("c-test0002" in c.repo.data.value.categories.map { it.id })
    }
}
