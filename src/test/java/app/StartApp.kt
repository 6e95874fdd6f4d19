/*
 * Runs the launcher screen once under Robolectric, with a reset Harness, seeded channels and a
 * local FunctionsServer. It follows the started activities to the last screen and prints the
 * cached channel count, that screen's class name and the lines Harness.screen reports for it. It
 * asserts nothing; the printout is its result.
 */
package app

import com.example.allieplus.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import payments.FunctionsServer

/**
 * The start command (see README): runs the launcher activity in Robolectric against the stand-ins
 * seeded from stubs/seed.json and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Harness.reset()
        Harness.seedChannels()
        FunctionsServer().use { server ->
            System.setProperty("allieplus.functions.host", server.url)
            val screen = Harness.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
            // A missing cache reads as "[]", so the count prints 0 instead of failing.
            val cache = screen.getSharedPreferences("channel_cache_prefs", 0).getString("cached_channels_json", "[]")
            println("== channels cached: " + org.json.JSONArray(cache).length())
            println("== ${screen.javaClass.simpleName}")
            Harness.screen(screen).forEach { println("  $it") }
        }
    }
}
