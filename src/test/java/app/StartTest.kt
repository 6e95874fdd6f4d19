/*
 * Starts from SplashActivity with the channels seeded and follows it to the screen it ends on. One
 * test checks the cached channel order for a signed-out user. The other signs in users whose
 * profiles are current, lapsed or blocked, and checks the route each one takes.
 */
package app

import app.Harness.account
import app.Harness.follow
import app.Harness.trialProfile
import app.session.ChannelUtils
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.SplashActivity
import com.example.allieplus.TrialExpiredActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The splash screen caches the channels, then routes by sign-in and access. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        Harness.reset()
        Harness.seedChannels()
    }

    /**
     * follow returns the last activity started from the splash screen.
     */
    private fun start() = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    @Test
    fun cachesSeedChannelsInNameOrderAndOpensLoginWhenSignedOut() {
        val end = start()
        assertTrue(end is LoginActivity)
        val names = ChannelUtils.loadCachedChannels(end).map { it.name }
        // "Sin URL" has no url and is skipped; unknown names (999) go last.
        assertEquals(listOf("Latina TV", "América TV", "Panamericana", "ATV", "Willax", "Red Bull TV", "Canal Cultura"), names)
    }

    @Test
    fun signedInUserGoesThroughAccessCheck() {
        account("ana@example.com", profile = trialProfile())
        Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        assertTrue(start() is MainActivity)

        account("old@example.com", profile = trialProfile("createdAt" to 0L))
        Harness.auth.signInWithEmailAndPassword("old@example.com", "secreto1")
        val expired = start()
        assertTrue(expired is TrialExpiredActivity)
        // The expired screen is told why it opened, and a lapsed trial gives the reason "trial".
        assertEquals("trial", expired.intent.getStringExtra("extra_reason"))

        account("blocked@example.com", profile = trialProfile("isBlocked" to true))
        Harness.auth.signInWithEmailAndPassword("blocked@example.com", "secreto1")
        // A blocked user is signed out and sent back to login, which leaves currentUser null.
        assertTrue(start() is LoginActivity)
        assertNull(Harness.auth.currentUser)
    }
}
