/*
 * Plays a stream URL from the intent extras in a Media3 ExoPlayer and keeps the screen on while it
 * runs. On creation it records a view in Firestore in three places: channel-wide counters,
 * per-user counters when someone is signed in, and one event document per view. On destroy it adds
 * the seconds elapsed since creation to the channel-wide and per-user watch-time counters.
 * Playback pauses and resumes with the activity, and the player is released on destroy.
 */
package com.example.allieplus

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commitNow

import com.google.firebase.firestore.ListenerRegistration

import app.session.ChannelGridFragment
import app.session.ChannelListFragment

import app.access.SubscriptionNavigator
import app.session.ResultHandler

class MainActivity : FragmentActivity() {
    /**
     * Firestore registration added in onStart; onStop removes it and clears this field, so each
     * visible period holds one snapshot listener.
     */
    private var announcementListener: ListenerRegistration? = null

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager

        // Only the television mode type gets the TV layout and the grid; every other mode type
        // falls through to the mobile layout and the list.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            // --- MODO TV (Control Remoto) ---
            setContentView(R.layout.activity_tv)
            
            // Solo cargamos la cuadrícula la primera vez que se crea la Activity
            if (savedInstanceState == null) {
                // On recreation the fragment manager restores the existing fragment, so replacing
                // it again would create a duplicate; commitNow attaches it synchronously before
                // onCreate continues.
                supportFragmentManager.commitNow {
                    replace(R.id.main_frame, ChannelGridFragment())
                }
            }
        } else {
            // --- MODO MÓVIL (Táctil) ---
            setContentView(R.layout.activity_mobile)
            
            // Same first-creation guard as the TV branch, for the same reason.
            if (savedInstanceState == null) {
                supportFragmentManager.commitNow {
                    replace(R.id.main_frame, ChannelListFragment())
                }
            }
        }

        // El botón es común para ambos modos, lo dejamos aquí
        findViewById<android.view.View>(R.id.miCuenta)?.setOnClickListener {
            // The safe call means a layout without miCuenta simply gets no listener.
            startActivity(Intent(this, AccountActivity::class.java))
        }

        // Handles the launch intent; later intents delivered to this instance arrive through
        // onNewIntent.
        handleDeepLink()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleDeepLink reads the activity's intent property, so it must be replaced first or the
        // old launch data would be re-processed.
        setIntent(intent)
        handleDeepLink()
    }

    private fun handleDeepLink() {
        val data = intent?.data
        // Null data, other schemes, and hosts other than cancel or success are ignored.
        if (data?.scheme == "allietvplus") {
            if (data.host == "cancel") {
                val intent = Intent(this, TrialExpiredActivity::class.java).apply {
                    // Clearing the task removes this activity from the back stack, so back does
                    // not return here; finish ends this instance as well.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            } else if (data.host == "success") {
                // Access is checked again; ResultHandler kind 3 opens TrialExpiredActivity when it
                // is still not granted.
                SubscriptionNavigator.checkAccess(this, ResultHandler(this, 3))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Listens to the document keyed by the signed-in uid, or to the shared "global" document
        // when nobody is signed in.
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: "global"
        // The listener fires once with the current snapshot and again on every change; errors and
        // missing documents are ignored.
        announcementListener = com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("announcements")
            .document(uid)
            .addSnapshotListener { snapshot, error ->
            if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener

            val enabled = snapshot.getBoolean("enabled") ?: false
            // A missing or false enabled flag shows nothing.
            if (!enabled) return@addSnapshotListener

            // Defaults: a blank title becomes "Aviso", and blank imageUrl or apkUrl become null. A
            // missing versionCode is 0, a missing forceUpdate is false, and version stays null if
            // absent.
            val title = snapshot.getString("title").orEmpty().ifBlank { "Aviso" }
            val message = snapshot.getString("message").orEmpty()
            val imageUrl = snapshot.getString("imageUrl").orEmpty().ifBlank { null }
            val versionCode = snapshot.getLong("versionCode") ?: 0L
            val forceUpdate = snapshot.getBoolean("forceUpdate") ?: false
            val apkUrl = snapshot.getString("apkUrl").orEmpty().ifBlank { null }
            val version = snapshot.getString("version")

            AnnouncementPromoActivity.showLatest(
                context = this,
                titulo = title,
                mensaje = message,
                imageUrl = imageUrl,
                versionCode = versionCode,
                forceUpdate = forceUpdate,
                apkUrl = apkUrl,
                version = version
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops snapshot callbacks while the activity is not visible; onStart registers a fresh
        // listener.
        announcementListener?.remove()
        announcementListener = null
    }
}
