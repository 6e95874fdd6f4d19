/*
 * Handles the results of three flows, chosen by kind, each casting target and extra to what it
 * needs. Kind 0 sends a verification email and reports EmptyState.instance to the registration
 * handler. Kind 1 turns a Firestore query of channels into a sorted JSON cache in
 * SharedPreferences and then runs a continuation. Any other kind, after a sign-in, starts a
 * background task, shows loading and asks SubscriptionNavigator to check access. Every branch
 * returns Unit.
 */
package app.session

import android.content.Context
import com.example.allieplus.LoginActivity
import com.example.allieplus.SplashActivity
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.QuerySnapshot
import app.tasks.MultiTaskRunnable
import app.access.SubscriptionNavigator
import logos.ChannelLogos
import org.json.JSONArray
import org.json.JSONObject

/**
 * A target or extra of the wrong type for the kind throws ClassCastException at the cast.
 */
class AuthResultDispatcher(private val target: Any, private val extra: Any, private val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                val u = target as FirebaseUser
                val d = extra as RegisterResultHandler
                // The send is not awaited, so EmptyState.instance is reported even if sending fails later.
                u.sendEmailVerification()
                d.invoke(EmptyState.instance)
                return Unit
            }
            1 -> {
                val context = target as SplashActivity
                val d = extra as () -> Unit
                val documents = p1 as QuerySnapshot?
                android.util.Log.d("ChannelRepository", "Éxito al consultar 'channels'. Documentos obtenidos: ${documents?.size() ?: 0}")
                // A null or empty snapshot writes nothing, so any channel list cached earlier
                // stays in place.
                if (documents != null && !documents.isEmpty) {
                    val list = mutableListOf<Channel>()
                    for (doc in documents.documents) {
                        val name = doc.getString("name") ?: ""
                        val url = doc.getString("url") ?: ""
                        val imageUrl = doc.getString("image") ?: ""
                        
                        android.util.Log.d("ChannelRepository", "Canal leído de Firestore -> Nombre: '$name', URL: '$url', Image: '$imageUrl'")
                        // Documents lacking a name or url are dropped; a missing image field reads
                        // as an empty string and so takes the local-logo path.
                        if (name.isNotBlank() && url.isNotBlank()) {
                            // Si viene una URL de imagen de Firebase, se usa como logoUrl y logoResId queda en 0.
                            // Si no viene image, se busca el logo local por el nombre.
                            val resId = if (imageUrl.isBlank()) ChannelLogos.logoResForName(name) else 0
                            val logoUrl = if (imageUrl.isBlank()) null else imageUrl
                            list.add(Channel(name, url, resId, logoUrl))
                        }
                    }
                    
                    // The order comes from DeviceSortComparator(2) and is the order in which the
                    // JSON array is written.
                    val sortedList = list.sortedWith(DeviceSortComparator(2))
                    
                    // If every document was dropped, the cache is likewise left untouched.
                    if (sortedList.isNotEmpty()) {
                        val jsonArray = JSONArray()
                        for (channel in sortedList) {
                            val obj = JSONObject()
                            obj.put("name", channel.name)
                            obj.put("streamUrl", channel.streamUrl)
                            obj.put("logoResId", channel.logoResId)
                            // JSONObject.NULL keeps the key present with a JSON null, because put
                            // with a null value removes the key instead.
                            obj.put("logoUrl", channel.logoUrl ?: JSONObject.NULL)
                            jsonArray.put(obj)
                        }
                        
                        val prefs = context.getSharedPreferences("channel_cache_prefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("cached_channels_json", jsonArray.toString()).apply()
                        android.util.Log.d("ChannelRepository", "Canales guardados exitosamente en SharedPreferences (${sortedList.size} canales).")
                    }
                } else {
                    android.util.Log.w("ChannelRepository", "La colección 'channels' está vacía en Firestore.")
                }
                // The continuation runs in every case, including an empty collection or no valid
                // channels.
                d.invoke()
                return Unit
            }
            else -> {
                val activity = target as LoginActivity
                val uid = extra as String
                val result = p1 as AuthResult
                // The task runs on its own thread and is not awaited before the access check
                // starts.
                Thread(MultiTaskRunnable(uid, 15)).start()
                activity.setLoading(true)
                activity.textStatus.visibility = android.view.View.GONE
                SubscriptionNavigator.checkAccess(activity, LoginResultHandler(activity, 1))
                return Unit
            }
        }
    }
}
