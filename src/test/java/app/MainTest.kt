/*
 * Drives MainActivity end to end under Robolectric. Before each test the Harness is reset and the
 * channels are seeded; a helper then signs a user in and follows the splash screen to the home
 * screen. From there the tests click items in the phone RecyclerView or the TV ChannelGridFragment
 * and read the next started intent from the shadow application. They also open MainActivity
 * directly with deep links whose host is cancel or success, to see where a payment return lands.
 * The last test writes an announcement document and follows the home screen to the promo screen.
 */
package app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.Harness.account
import app.Harness.follow
import app.Harness.idle
import app.Harness.trialProfile
import app.session.Channel
import app.session.ChannelGridFragment
import com.example.allieplus.AccountActivity
import com.example.allieplus.AnnouncementPromoActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.PlayerActivity
import com.example.allieplus.R
import com.example.allieplus.SplashActivity
import com.example.allieplus.TrialExpiredActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The channel home, the payment return links and the promo announcement. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * This is a getter, so each read wraps the current application; nextStartedActivity removes
     * the intents from the queue in the order they were started.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Harness.reset()
        // Reset runs first, so the seeded channels land in an empty database.
        Harness.seedChannels()
    }

    /** Starts the app as a signed-in user whose profile has [fields], ending on MainActivity. */
    private fun home(vararg fields: Pair<String, Any?>): MainActivity {
        account("ana@example.com", profile = trialProfile(*fields))
        Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        // follow walks the activities started from the splash screen, and the cast fails the test
        // if the access check sent the user anywhere but MainActivity.
        return follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get()) as MainActivity
    }

    private fun assertOpensPlayer(name: String) {
        val intent = app.nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(name, intent.getStringExtra("extra_channel_name"))
        // Both callers click Latina TV, so the stream URL can be fixed here.
        assertEquals("http://127.0.0.1:9/live/latina.ts", intent.getStringExtra("extra_stream_url"))
    }

    @Test
    fun phoneListOpensPlayerAndAccount() {
        val main = home()
        val list = main.findViewById<RecyclerView>(R.id.recycler_channels)
        // The seven rows match the seven cached channels that StartTest expects after the seeding.
        assertEquals(7, list.adapter!!.itemCount)
        // idle() lets the RecyclerView lay out its rows before getChildAt reads the first one.
        idle()
        val first = list.getChildAt(0)
        assertEquals("Latina TV", first.findViewById<TextView>(R.id.channel_name).text.toString())
        first.performClick()
        assertOpensPlayer("Latina TV")

        main.findViewById<View>(R.id.miCuenta).performClick()
        assertEquals(AccountActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun tvGridHasFourColumnsAndOpensPlayer() {
        // On the TV layout, main_frame holds a ChannelGridFragment with a four-column presenter
        // instead of the phone list.
        Harness.tv()
        val main = home()
        val grid = main.supportFragmentManager.findFragmentById(R.id.main_frame) as ChannelGridFragment
        assertEquals(4, grid.gridPresenter.numberOfColumns)
        assertEquals(7, grid.adapter.size())
        val latina = grid.adapter.get(0) as Channel
        // The listener is invoked directly, and the null arguments show that it needs only the
        // clicked Channel.
        grid.onItemViewClickedListener.onItemClicked(null, latina, null, null)
        assertOpensPlayer("Latina TV")
    }

    /** The payment page hands the app back a link that opens MainActivity. */
    private fun link(host: String): Pair<MainActivity, FragmentActivity> {
        // MainActivity is started straight from the link intent without the splash screen; follow
        // returns whatever it opened next, or the same activity if it opened nothing.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("allietvplus://$host"))).setup().get()
        return main to follow(main) as FragmentActivity
    }

    @Test
    fun paymentLinks() {
        // home() signs in a user with a current trial, which the success link relies on.
        home()
        val (main, cancelled) = link("cancel")
        assertTrue(cancelled is TrialExpiredActivity)
        // The cancel link both opens the expired screen and finishes MainActivity.
        assertTrue(main.isFinishing)

        val (paid, stays) = link("success")
        // With a valid trial the success link starts nothing, so follow hands back the same
        // instance.
        assertTrue(stays === paid)
        assertFalse(paid.isFinishing)

        // Access lapsed while paying elsewhere: still not allowed.
        Harness.db.collection("users").document(Harness.auth.currentUser!!.uid).update("createdAt", 0L)
        // createdAt 0 puts the trial start at the epoch, so the trial has long lapsed and even the
        // success link ends on the expired screen.
        assertTrue(link("success").second is TrialExpiredActivity)
    }

    @Test
    fun enabledAnnouncementOpensPromo() {
        val main = home()
        // An enabled announcement under the user's uid, carrying an apkUrl, is what moves the open
        // home screen on to the promo.
        Harness.db.collection("announcements").document(Harness.auth.currentUser!!.uid).set(
            mapOf("enabled" to true, "title" to "Nueva versión", "message" to "Hay mejoras", "versionCode" to 2L, "apkUrl" to "http://127.0.0.1:9/app.apk", "version" to "1.1")
        )
        val promo = follow(main) as AnnouncementPromoActivity
        assertEquals("Nueva versión", promo.findViewById<TextView>(R.id.text_promo_title).text.toString())
        assertEquals("Hay mejoras", promo.findViewById<TextView>(R.id.text_promo_message).text.toString())
        val update = promo.findViewById<Button>(R.id.btn_promo_update)
        assertEquals(View.VISIBLE, update.visibility)
        update.performClick()
        // The update button opens apkUrl as a view intent; the document names no image, and the
        // promo image stays GONE.
        assertEquals("http://127.0.0.1:9/app.apk", app.nextStartedActivity.dataString)
        assertEquals(View.GONE, promo.findViewById<View>(R.id.image_promo).visibility)
    }
}
