/*
 * Pins ChannelUtils' name matching and how it reads the channel list kept as JSON in the
 * channel_cache_prefs preferences under cached_channels_json.
 */
package app

import app.session.ChannelUtils
import com.example.allieplus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The name rules that order channels and pick their logos, and the cache they are read from. */
@RunWith(RobolectricTestRunner::class)
class ChannelUtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * commit writes before returning, so the next load sees the value; a null value removes the
     * key.
     */
    private fun cache(json: String?) =
        context.getSharedPreferences("channel_cache_prefs", 0).edit().putString("cached_channels_json", json).commit()

    @Test
    fun nameRulesFirstMatchWins() {
        assertEquals(3, ChannelUtils.getChannelIdByName(" Panamericana TV "))
        assertEquals(2, ChannelUtils.getChannelIdByName("AMÉRICA"))
        // ATV Sur fits both ATV's 5 and Sur's 12; the first matching rule wins.
        assertEquals(5, ChannelUtils.getChannelIdByName("ATV Sur"))
        assertEquals(12, ChannelUtils.getChannelIdByName("Sur Andino"))
        assertEquals(999, ChannelUtils.getChannelIdByName("Canal Cultura"))
    }

    @Test
    fun cacheParsing() {
        cache(null)
        assertEquals(emptyList<Any>(), ChannelUtils.loadCachedChannels(context))
        cache("not json")
        // A missing or unparsable value gives an empty list, not an exception.
        assertEquals(emptyList<Any>(), ChannelUtils.loadCachedChannels(context))

        cache("""[{"name":"Otro","streamUrl":"u3","logoResId":0,"logoUrl":null},
            {"name":"Willax","streamUrl":"u2","logoResId":0,"logoUrl":"http://127.0.0.1:9/w.png"},
            {"name":"Latina","streamUrl":"u1","logoResId":0}]""")
        val channels = ChannelUtils.loadCachedChannels(context)
        // Channels come back ordered by id: Latina 1, Willax 6, and Otro with 999 last.
        assertEquals(listOf("Latina", "Willax", "Otro"), channels.map { it.name })
        // Willax, which has a logoUrl, keeps logoResId 0. The others get a drawable: Latina its
        // own, and unmatched Otro the default.
        assertEquals(listOf(R.drawable.logo_latina, 0, R.drawable.channeldefault), channels.map { it.logoResId })
        assertEquals("http://127.0.0.1:9/w.png", channels[1].logoUrl)
    }
}
