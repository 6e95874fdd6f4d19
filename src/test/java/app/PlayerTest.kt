/*
 * Runs PlayerActivity for one signed-in user. The activity is built with stream and channel-name
 * extras, and its media3 player is driven through pause and resume. After destroy, the test reads
 * the counters the activity wrote to the database. The global channel_stats document, the user's
 * own user_channel_stats document and one channel_events entry must agree on a single view and the
 * same watch time.
 */
package app

import android.content.Intent
import androidx.media3.ui.PlayerView
import app.Harness.account
import app.Harness.idle
import com.example.allieplus.PlayerActivity
import com.example.allieplus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player plays the channel's stream and records the view and the time watched. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before
    fun setUp() = Harness.reset()

    @Test
    fun playsStreamAndRecordsViewAndWatchTime() {
        val uid = account("ana@example.com")
        Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("extra_stream_url", "http://127.0.0.1:9/live/latina.ts")
            .putExtra("extra_channel_name", "Latina TV")
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.player_view).player!!
        // The player's media item is built from extra_stream_url, and playWhenReady follows the
        // activity's pause and resume.
        assertEquals("http://127.0.0.1:9/live/latina.ts", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)

        // Watch time counts whole seconds from creation.
        Thread.sleep(1100)
        // Sleeping just over a second makes the whole-second count at least 1 by the time the
        // activity is destroyed.
        controller.pause().stop().destroy()
        // idle() drains the main looper, so the writes made on destroy are applied before they are
        // read.
        idle()

        val db = Harness.db
        val global = db.collection("channel_stats").document("Latina TV").get().result
        assertEquals(1L, global.getLong("totalViews"))
        val seconds = global.getLong("totalWatchTimeSeconds")!!
        assertTrue(seconds >= 1)
        val mine = db.collection("users").document(uid).collection("user_channel_stats").document("Latina TV").get().result
        assertEquals(1L, mine.getLong("views"))
        // The per-user watch time must equal the global one, since both come from the same
        // session.
        assertEquals(seconds, mine.getLong("watchTimeSeconds"))
        val events = db.collection("channel_events").get().result.documents
        assertEquals(listOf("ana@example.com"), events.map { it.getString("userEmail") })

        // A name with a slash opens the player too, and is counted under one document.
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(intent).putExtra("extra_channel_name", "Latina TV/HD")).setup()
        // The slash becomes an underscore in the document id, so "Latina TV/HD" is counted under
        // "Latina TV_HD".
        assertEquals(1L, db.collection("channel_stats").document("Latina TV_HD").get().result.getLong("totalViews"))
    }
}
