/*
 * Channel helpers. One maps a free-form channel name to a numeric id by keyword. The other
 * rebuilds the sorted channel list from a JSON array kept in SharedPreferences.
 */
package app.session

import logos.ChannelLogos
import android.content.Context
import org.json.JSONArray

object ChannelUtils {

    @JvmStatic
    fun getChannelIdByName(channelName: String): Int {
        val lowerName = channelName.trim().lowercase()
        when {
            lowerName.contains("latina") -> return 1
            lowerName.contains("panamericana") -> return 3
            lowerName.contains("américa") || lowerName.contains("america") -> return 2
            
            lowerName.contains("tv.pe") || lowerName.contains("tv peru") || lowerName.contains("tvperu") -> return 4
            lowerName.contains("atv") -> return 5
            lowerName.contains("willax") -> return 6
            lowerName.contains("l1") || lowerName.contains("liga1") -> return 7
            lowerName.contains("rpp") -> return 8
            lowerName.contains("nativa") -> return 9
            lowerName.contains("norte") -> return 10
            lowerName.contains("tarapoto") -> return 11
            lowerName.contains("sur") -> return 12
            lowerName.contains("karibeña") -> return 13
            lowerName.contains("radio chalaca") -> return 14

            lowerName.contains("estrellas") -> return 15
            lowerName.contains("azteca") -> return 16
            
            lowerName.contains("cartoon") -> return 17
            lowerName.contains("sony") -> return 18
            
            lowerName.contains("red bull") || lowerName.contains("redbull") -> return 19
            else -> return 999
        }
    }

    /**
     * Returns an empty list when the cache key is missing or empty, when it holds no entries, or
     * when parsing throws.
     */
    fun loadCachedChannels(context: Context): List<Channel> {
        val prefs = context.getSharedPreferences("channel_cache_prefs", Context.MODE_PRIVATE)
        val jsonString = prefs.getString("cached_channels_json", null)
        if (jsonString.isNullOrEmpty()) return emptyList()
        try {
            val jsonArray = JSONArray(jsonString)
            val mutableList = ArrayList<Channel>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Missing name or streamUrl fields become empty strings instead of failing the
                // entry.
                val name = obj.optString("name")
                val streamUrl = obj.optString("streamUrl")
                var logoResId = obj.optInt("logoResId", 0)
                
                // Extraemos el logoUrl (si existe y no es nulo)
                val logoUrl = if (obj.has("logoUrl") && !obj.isNull("logoUrl")) obj.optString("logoUrl") else null
                
                // A name-based logo is filled in only when the entry has neither a resource id nor
                // a usable URL, so an entry with a URL keeps logoResId 0.
                if (logoResId == 0 && (logoUrl == null || logoUrl.isBlank())) {
                    logoResId = ChannelLogos.logoResForName(name)
                }
                
                // Agregamos el canal con su respectiva URL al arreglo en memoria
                mutableList.add(Channel(name, streamUrl, logoResId, logoUrl))
            }
            return if (mutableList.isNotEmpty()) {
                mutableList.sortedWith(DeviceSortComparator(1))
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }
}
