/*
 * Exercises small library pieces directly, outside any screen: the numbered CallbackRunnable and
 * MultiTaskRunnable dispatchers, a sequential executor, the themed state-list drawable's shared
 * state, ObjectPool in its stack and int-array forms, and a few compat and collection helpers.
 * Each test builds an object, runs it once and asserts on what it leaves behind in a list, a
 * future, a view or a Harness database document. Some cases need a real LoginActivity or registry,
 * so the class runs under Robolectric and uses Harness for the TV layout and the database.
 */
package app

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import androidx.savedstate.SavedStateRegistry
import app.drawable.state.ThemedStateListDrawable
import app.pool.ObjectPool
import app.tasks.CallbackRunnable
import app.tasks.MultiTaskRunnable
import com.example.allieplus.LoginActivity
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.firestore.ListenerRegistration
import compat.BuildVersionCheck
import core.ControllerSession
import core.RefreshTask
import execution.SequentialExecutor
import model.PooledItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import payments.FunctionsServer
import scheduling.PendingTask
import state.ControllerState
import state.SavedStateRestarter

/** The library fragments do what their callers expect. */
@RunWith(RobolectricTestRunner::class)
class LibraryFragmentsTest {
    @Test
    fun callbackRunnableKinds() {
        val ran = mutableListOf<String>()
        // The executor is given a body that runs each task on the caller's thread, so the list can
        // be asserted right after execute returns.
        val executor = SequentialExecutor { it.run() }
        // A task that throws still hands on to the next one.
        runCatching { executor.execute { ran += "a"; throw IllegalStateException() } }
        executor.execute { ran += "b" }
        assertEquals(listOf("a", "b"), ran)

        val source = SettableFuture.create<String>()
        val settable = SettableFuture.create<String>()
        // The settable future is cancelled before the run, so kind 3 is expected to pass a
        // cancellation on to source rather than a value.
        settable.cancel(false)
        CallbackRunnable(settable, source, 3).run()
        assertTrue(source.isCancelled)

        // The TV layout is switched on before LoginActivity is built, because the assertion below
        // reads qrStatusText with !!.
        Harness.tv()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Kind 13 with an exception is expected to put a network-error prefix plus the exception's
        // message in the QR status line: "timeout" gives "Error de red: timeout".
        CallbackRunnable(login, java.io.IOException("timeout"), 13).run()
        assertEquals("Error de red: timeout", login.qrStatusText!!.text.toString())

        // Falls back to a fresh Fragment when the activity has none attached, so the Violation can
        // be built either way.
        val violation = object : Violation(login.supportFragmentManager.fragments.firstOrNull() ?: androidx.fragment.app.Fragment(), "x") {}
        // Kind 15 is expected to rethrow the very Violation it was given; assertSame checks
        // identity, not just the type.
        assertSame(violation, runCatching { CallbackRunnable("F", violation, 15).run() }.exceptionOrNull())

        var retrieved: Typeface? = null
        val callback = object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { retrieved = typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }
        // Kind 16 is expected to hand the typeface to onFontRetrieved; the failure callback is
        // left empty because that path is not expected here.
        CallbackRunnable(callback, Typeface.DEFAULT, 16).run()
        assertSame(Typeface.DEFAULT, retrieved)
    }

    @Test
    fun multiTaskRunnableKinds() {
        val order = mutableListOf<String>()
        // pending starts true and is recorded at the moment runPending is called, so the expected
        // "pending=false" shows that kind 9 clears it first.
        val runner = object : PendingTask.Runner {
            override var pending = true
            override fun runPending() { order += "pending=$pending" }
        }
        MultiTaskRunnable(PendingTask(runner), 9).run()
        // Kind 10 is expected to call remove() on the registration, whose lambda records
        // "removed".
        MultiTaskRunnable(ListenerRegistration { order += "removed" }, 10).run()
        val controller = object : ControllerSession.Controller {
            override val state = ControllerState(closed = false, closing = false)
            override fun close() { order += "closed" }
        }
        // This controller is open and not closing, so kind 12 is expected to close it and then
        // clear session.pending.
        val session = ControllerSession(controller, Runnable { })
        MultiTaskRunnable(session, 12).run()
        // A controller that already reports closing must not be closed again, which is why "closed
        // twice" is absent from the expected order; a null second argument is accepted as well.
        MultiTaskRunnable(ControllerSession(object : ControllerSession.Controller {
            override val state = ControllerState(closed = false, closing = true)
            override fun close() { order += "closed twice" }
        }, null), 12).run()
        MultiTaskRunnable(RefreshTask { order += "refreshed" }, 13).run()
        // The order list proves which actions ran, that each ran once and that they ran in call
        // order.
        assertEquals(listOf("pending=false", "removed", "closed", "refreshed"), order)
        assertNull(session.pending)

        // use closes the server even if an assertion throws, and the property points the code
        // under test at its URL before the run.
        FunctionsServer().use { server ->
            Harness.reset()
            System.setProperty("allieplus.functions.host", server.url)
            Harness.db.collection("tv_qr_codes").document("ABC123").set(mapOf("status" to "approved"))
            // Kind 15 with a code string is expected to remove the tv_qr_codes document named by
            // that code, which the exists() check confirms.
            MultiTaskRunnable("ABC123", 15).run()
            assertFalse(Harness.db.collection("tv_qr_codes").document("ABC123").get().result.exists())
        }
    }

    @Test
    fun stateListChildrenAndStateLookup() {
        val drawable = ThemedStateListDrawable(null, null)
        val state = drawable.state
        val pressed = ColorDrawable(1)
        val other = ColorDrawable(2)
        // Eleven children are added, with the pressed colour at index 0 and the same other
        // drawable in the ten remaining slots.
        for (i in 0 until 11) state.addChild(if (i == 0) pressed else other)
        assertEquals(11, state.childCount)
        // drawables.size is the array capacity, not the child count: after 11 adds it is expected
        // to be 20.
        assertEquals(20, state.drawables.size)
        // Adding a child makes the container drawable its callback.
        assertSame(drawable, pressed.callback)
        state.stateSets[0] = intArrayOf(android.R.attr.state_pressed)
        state.stateSets[1] = intArrayOf()
        assertEquals(0, state.indexOfStateSet(intArrayOf(android.R.attr.state_pressed)))
        // The empty set at index 1 matches any state, so a focused-only state that misses index 0
        // is expected to resolve to 1.
        assertEquals(1, state.indexOfStateSet(intArrayOf(android.R.attr.state_focused)))

        // A copy holds the children as pending states and inflates one on first use.
        val copy = (state.newDrawable() as ThemedStateListDrawable).state
        // In the copy, slot 0 stays null until getChild(0) inflates it; afterwards constantStates
        // holds 10 entries, one for each of the other 11 - 1 children still waiting.
        assertNull(copy.drawables[0])
        assertEquals(1, (copy.getChild(0) as ColorDrawable).color)
        assertEquals(10, copy.constantStates!!.size())

        state.stateIndexMap.put(3, 7)
        // getStateValue falls back to 0 for keys missing from stateIndexMap, so the unmapped key 4
        // and the negative key -1 both give 0.
        assertEquals(7, state.getStateValue(3))
        assertEquals(0, state.getStateValue(4))
        assertEquals(0, state.getStateValue(-1))
    }

    @Test
    fun objectPoolStackAndBitMask() {
        val pool = ObjectPool(2)
        val a = PooledItem()
        val b = PooledItem()
        pool.release(a)
        pool.release(b)
        // The capacity is 2, so a third release is dropped rather than stored and size stays at 2.
        pool.release(PooledItem())
        assertEquals(2, pool.size)
        // Releasing an item that is already in the pool fails.
        assertTrue(runCatching { pool.release(a) }.isFailure)
        // acquire returns the most recently released item first (b, then a), then null once the
        // pool is empty.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
        // A capacity of zero is rejected when the pool is constructed.
        assertTrue(runCatching { ObjectPool(0) }.isFailure)

        // The no-argument constructor backs the pool with an IntArray; after keys 2 and 12 are
        // set, size is expected to be 4 and key 2's value to sit at index 2.
        val bits = ObjectPool()
        bits[2] = 40
        bits[12] = 1
        assertEquals(4, bits.size)
        assertTrue(bits.isSet(2))
        assertFalse(bits.isSet(1))
        assertEquals(40, (bits.items as IntArray)[2])
    }

    @Test
    fun compatStateAndCollections() {
        // A codename of "A" is expected to fail the at-least check under the Robolectric SDK.
        assertFalse(BuildVersionCheck.isCodenameAtLeast("A"))

        val registry = Robolectric.buildActivity(LoginActivity::class.java).setup().get().savedStateRegistry
        val restarter = SavedStateRestarter(registry)
        // A new restarter saves an empty classes_to_restore list.
        assertEquals(arrayListOf<String>(), restarter.saveState().getStringArrayList("classes_to_restore"))
        // A second restarter on the same registry fails with IllegalArgumentException, so each
        // registry takes only one.
        assertTrue(runCatching { SavedStateRestarter(registry) }.exceptionOrNull() is IllegalArgumentException)

        // The fragments' facades do not shadow the stdlib's ArraysKt and CollectionsKt.
        assertArrayEquals(intArrayOf(0, 1, 2), intArrayOf(1, 2).copyInto(IntArray(3), 1))
        val dest = IntArray(4)
        kotlin.collections.a(1, 0, 2, intArrayOf(7, 8, 9), dest)
        assertArrayEquals(intArrayOf(0, 7, 8, 0), dest)
        assertEquals(listOf(20, 20, 5), kotlin.collections.z((1..45).toList()).map { it.size })
        assertEquals(3, kotlin.collections.e(listOf(1, 2, 3)))
        assertEquals(10, kotlin.collections.e(Iterable { listOf(1).iterator() }))
        assertEquals("<1; 2>", kotlin.collections.m(listOf(1, 2), "; ", "<", ">", null, 0))
    }
}
