/*
 * Checks Store's navigation and form state on its own, with no server and no drawn UI. The stack
 * is moved with go, push, tab, startFlow and back, and the results are read from ui(): the route
 * stack, the draft map d, the view map v, the dialog and the busy state. back() returns true when
 * it handled the step and false when it leaves the step to the system.
 */
package com.elvazo.stock.app.ui

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * JUnit makes a new instance per test, so each test starts on a fresh Store.
     */
    private val st = Store(ApplicationProvider.getApplicationContext())
    /**
     * The route names from bottom to top.
     */
    private fun names() = st.ui().stack.map { it.s }

    @Test fun goPushBackWalkTheStackAndHomeRootLeaves() {
        st.go(listOf(Route("home")))
        st.push("txn", "id" to "7")
        assertEquals(listOf("home", "txn"), names())
        assertEquals("7", st.ui().stack.last().arg("id"))
        assertTrue(st.back())
        assertEquals(listOf("home"), names())
        // Back on the home root is left to the system.
        assertFalse(st.back())
        // Another root goes home first.
        st.tab("inventory")
        assertTrue(st.back())
        assertEquals(listOf("home"), names())
    }

    @Test fun formBackStepsDownThenAsksBeforeDroppingEdits() {
        st.startFlow(listOf(Route("home"), Route("tf")), mapOf("step" to 2, "firstStep" to 1))
        st.setD("qty" to 5L)
        assertEquals(5L, st.ui().d["qty"])
        // Going back from step 2 drops to step 1 and stays on the same route.
        st.back()
        assertEquals(1, st.ui().d["step"])
        assertEquals(listOf("home", "tf"), names())
        // At firstStep with an edit: a confirm dialog, the stack stays.
        st.back()
        val dlg = st.ui().dialog
        assertNotNull(dlg)
        assertEquals(listOf("home", "tf"), names())
        // The dialog action with kind "d" drops the edits and leaves the form, which also closes
        // the dialog.
        dlg!!.actions.first { it.kind == "d" }.onTap()
        assertEquals(listOf("home"), names())
        assertNull(st.ui().dialog)
    }

    @Test fun untouchedFormLeavesAtOnce() {
        st.startFlow(listOf(Route("home"), Route("tf")), mapOf("step" to 0))
        // Step changes and shown errors are no edit.
        st.setD("showErr" to true)
        st.back()
        assertNull(st.ui().dialog)
        assertEquals(listOf("home"), names())
    }

    @Test fun goMergesViewVarsAndReplacesTheDraftOnlyWhenGiven() {
        st.setV("q" to "nails")
        st.setD("a" to 1)
        st.go(listOf(Route("home")), v = mapOf("cat" to "All"))
        assertEquals("nails", st.ui().v["q"])
        assertEquals("All", st.ui().v["cat"])
        assertEquals(1, st.ui().d["a"])
        // A given draft replaces the old one whole, with "a" gone and a null value kept as an
        // entry.
        st.go(listOf(Route("home")), d = mapOf("b" to null))
        assertEquals(mapOf("b" to null), st.ui().d)
    }

    @Test fun leavingDuringAnOnlineBlockShowsNoError() = runBlocking {
        st.busy("Saving…")
        // UNDISPATCHED makes `online` run at once up to awaitCancellation, so cancelling really
        // interrupts the block rather than a coroutine that never started.
        launch(start = CoroutineStart.UNDISPATCHED) { online({ awaitCancellation() }, st) }.cancelAndJoin()
        assertNull(st.ui().dialog)
        assertNull(st.ui().busy)
    }
}
