/*
 * Runs SubscriptionNavigator end to end on the Firebase objects that Harness clears before each
 * test. Each case creates a fresh account with a profile, signs in, calls checkAccess and drains
 * the main looper before reading what was reported. The assertions fix the account rules, the
 * trial and paid windows, device registration and the device limit, and that logout removes only
 * this device's entry.
 */
package app

import app.Harness.account
import app.Harness.idle
import app.Harness.trialProfile
import app.access.SubscriptionNavigator
import app.session.AccessState
import app.session.EmptyState
import app.session.ErrorState
import app.session.TrialExpiredState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.DeviceInfo

/** SubscriptionNavigator's access check and DeviceAccessChecker's rules. */
@RunWith(RobolectricTestRunner::class)
class AccessCheckTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val hour = 3_600_000L

    @Before
    fun setUp() = Harness.reset()

    /** Signs in a new account with [profile] and returns the result of the access check. */
    private fun check(profile: Map<String, Any?>?): AccessState? {
        // nanoTime gives every call its own address, since one test creates several accounts.
        val email = "u${System.nanoTime()}@example.com"
        account(email, profile = profile)
        Harness.auth.signInWithEmailAndPassword(email, "secreto1")
        return checkSignedIn()
    }

    private fun checkSignedIn(): AccessState? {
        var result: AccessState? = null
        // The lambda's AccessState parameter fits the (Nothing) -> Unit type of checkAccess.
        SubscriptionNavigator.checkAccess(context) { state: AccessState -> result = state }
        // The state arrives from a task listener, so result would still be null without draining
        // the looper.
        idle()
        return result
    }

    private fun devices() = Harness.db.collection("users").document(Harness.auth.currentUser!!.uid).get().result.get("devices") as Map<*, *>

    /**
     * A lastLogin of 1 is far in the past, so a later update to it is easy to detect.
     */
    private fun device(lastLogin: Long = 1L, blocked: Boolean = false) =
        mapOf("deviceName" to "TV", "lastLogin" to lastLogin, "addedAt" to 1L, "isBlocked" to blocked)

    @Test
    fun accountRules() {
        // After reset nobody is signed in, so the check reports an ErrorState without reading
        // anything.
        assertTrue(checkSignedIn() is ErrorState)

        // A missing profile is created with this device.
        assertTrue(check(null) is EmptyState)
        assertEquals(setOf(DeviceInfo.getDeviceId(context)), devices().keys)

        // A blocked account is refused with this exact message, even within its trial.
        assertEquals("Tu cuenta ha sido suspendida. Contacta al administrador.", (check(trialProfile("isBlocked" to true)) as ErrorState).message)

        val now = System.currentTimeMillis()
        // isPaidActive grants access even with createdAt 0, far outside the 24-hour trial.
        assertTrue(check(trialProfile("createdAt" to 0L, "isPaidActive" to true)) is EmptyState)
        // A paidUntil an hour ahead likewise overrides an expired trial.
        assertTrue(check(trialProfile("createdAt" to 0L, "paidUntil" to now + hour)) is EmptyState)
        // With createdAt now the trial would still be running, yet a paidUntil an hour past yields
        // subscription: an expired paid date decides first.
        assertEquals(TrialExpiredState("subscription"), check(trialProfile("paidUntil" to now - hour)))
        // With trialHours 24, a start 25 hours ago is past the window, while a start 23 hours ago
        // is within it.
        assertEquals(TrialExpiredState("trial"), check(trialProfile("createdAt" to now - 25 * hour)))
        assertTrue(check(trialProfile("createdAt" to now - 23 * hour)) is EmptyState)
    }

    @Test
    fun deviceRules() {
        val id = DeviceInfo.getDeviceId(context)
        // A blocked entry for this device refuses access; only the opening of the message is fixed
        // here.
        val blocked = check(trialProfile("devices" to mapOf(id to device(blocked = true)))) as ErrorState
        assertTrue(blocked.message.startsWith("Este dispositivo ("))

        // A known device only gets its lastLogin updated, even at the device limit.
        assertTrue(check(trialProfile("maxDevices" to 1L, "devices" to mapOf(id to device()))) is EmptyState)
        // The stored lastLogin is now a current timestamp instead of 1.
        assertTrue(((devices()[id] as Map<*, *>)["lastLogin"] as Long) > 1L)

        // Two other devices under maxDevices 2 leave no slot, so this device is refused and not
        // added.
        val full = check(trialProfile("maxDevices" to 2L, "devices" to mapOf("a" to device(), "b" to device()))) as ErrorState
        assertTrue(full.message.startsWith("Límite alcanzado (2 dispositivo(s) máx)"))
        assertEquals(setOf("a", "b"), devices().keys)

        // One device under a limit of 3 leaves room, so this device is added beside it.
        assertTrue(check(trialProfile("maxDevices" to 3L, "devices" to mapOf("a" to device()))) is EmptyState)
        assertEquals(setOf("a", id), devices().keys)
    }

    @Test
    fun logoutReleasesThisDeviceAndSignsOut() {
        check(trialProfile("devices" to mapOf("a" to device())))
        val uid = Harness.auth.currentUser!!.uid
        var result: Any? = null
        SubscriptionNavigator.navigate(context) { done: Boolean -> result = done }
        idle()
        assertEquals(true, result)
        assertNull(Harness.auth.currentUser)
        // Only this device's entry is gone; a remains.
        assertEquals(setOf("a"), Harness.db.collection("users").document(uid).get().result.get("devices").let { (it as Map<*, *>).keys })
    }
}
