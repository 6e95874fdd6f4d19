/*
 * Maps a channel name to a drawable through its ChannelUtils id, using the id minus one as the
 * index into a fixed array.
 */
package logos

import app.session.ChannelUtils
import com.example.allieplus.R

object ChannelLogos {
    /** Logos in the order of ChannelUtils.getChannelIdByName's ids, 1 to 19. */
    private val logos = intArrayOf(
        R.drawable.logo_latina, R.drawable.logo_america, R.drawable.logo_panamericana, R.drawable.logo_tvperu,
        R.drawable.logo_atv, R.drawable.logo_willax, R.drawable.logo_liga1, R.drawable.logo_rpp,
        R.drawable.logo_nativa, R.drawable.logo_norte, R.drawable.logo_tarapoto, R.drawable.logo_sur,
        R.drawable.logo_karibena, R.drawable.logo_radiochalaca, R.drawable.logo_estrellas, R.drawable.logo_azteca,
        R.drawable.logo_cartoon, R.drawable.logo_sony, R.drawable.logo_redbull
    )

    /** The channel's logo by the same name rules as ChannelUtils, or channeldefault when none matches. */
    fun logoResForName(name: String): Int =
        logos.getOrNull(ChannelUtils.getChannelIdByName(name) - 1) ?: R.drawable.channeldefault
}
