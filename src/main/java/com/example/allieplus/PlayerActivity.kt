/*
 * Plays a stream URL from the intent extras in a Media3 ExoPlayer and keeps the screen on while it
 * runs. On creation it records a view in Firestore in three places: channel-wide counters,
 * per-user counters when someone is signed in, and one event document per view. On destroy it adds
 * the seconds elapsed since creation to the channel-wide and per-user watch-time counters.
 * Playback pauses and resumes with the activity, and the player is released on destroy.
 */
package com.example.allieplus

import android.os.Bundle
import android.view.WindowManager

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import base.BaseActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerActivity : BaseActivity() {
    /**
     * Null until onCreate builds the player and after onDestroy releases it, so the pause and
     * resume calls become no-ops then.
     */
    private var player: ExoPlayer? = null
    /**
     * Stays 0 until onCreate sets it; onDestroy uses a value above 0 to know timing started.
     */
    private var startTimeMillis: Long = 0
    /**
     * Empty when the extra is missing; a blank name disables both view and watch-time recording.
     */
    private var channelName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val streamUrl = intent.getStringExtra("extra_stream_url")
        channelName = intent.getStringExtra("extra_channel_name") ?: ""
        startTimeMillis = System.currentTimeMillis()

        // Registro de Analíticas
        if (channelName.isNotBlank()) {
            registerChannelView(channelName)
        }

        val playerView = findViewById<PlayerView>(R.id.player_view)

        // Every HTTP request for the stream carries this fixed User-Agent header.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")

        // Chooses the media source type from the URI and loads it through the HTTP factory above.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = exoPlayer

        // A missing URL extra is passed as an empty URI.
        val mediaItem = MediaItem.fromUri(streamUrl ?: "")
        exoPlayer.setMediaItem(mediaItem)
        // prepare starts loading; play makes playback begin once enough is buffered.
        exoPlayer.prepare()
        exoPlayer.play()

        player = exoPlayer
    }

    private fun registerChannelView(channelName: String) {
        if (channelName.isBlank()) return

        val auth = FirebaseAuth.getInstance()
        // "anonymous" fills in for both uid and email without a signed-in user, and the uid value
        // later skips the per-user write.
        val uid = auth.currentUser?.uid ?: "anonymous"
        val userEmail = auth.currentUser?.email ?: "anonymous"
        val timestamp = System.currentTimeMillis()
        
        // Formato de fecha bonito para el campo "date"
        val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))

        val db = FirebaseFirestore.getInstance()
        
        // 1. Estadística Global del Canal (channel_stats)
        val globalStatsRef = db.collection("channel_stats").document(channelName.replace("/", "_"))
        val globalData = mapOf(
            "channelName" to channelName,
            "totalViews" to FieldValue.increment(1),
            "lastWatched" to timestamp
        )
        // Merge plus increment creates the document with totalViews 1 or adds 1 server-side,
        // overwrites lastWatched, and leaves other fields such as totalWatchTimeSeconds untouched.
        globalStatsRef.set(globalData, SetOptions.merge()).addOnFailureListener { e ->
            // Error silencioso internamente
        }

        // 2. Estadística del Usuario
        if (uid != "anonymous") {
            // Per-user counters live under users/{uid}/user_channel_stats, keyed like the global
            // document.
            val userStatsRef = db.collection("users").document(uid).collection("user_channel_stats").document(channelName.replace("/", "_"))
            val userData = mapOf(
                "channelName" to channelName,
                "views" to FieldValue.increment(1),
                "lastWatched" to timestamp
            )
            userStatsRef.set(userData, SetOptions.merge()).addOnFailureListener { e ->
                // Error silencioso internamente
            }
        }

        // 3. Coleccion de secuencia (channel_events)
        val eventsRef = db.collection("channel_events").document()
        val eventData = mapOf(
            "uid" to uid,
            "userEmail" to userEmail,
            "channelName" to channelName,
            "timestamp" to timestamp,
            "date" to dateString
        )
        eventsRef.set(eventData).addOnFailureListener { e ->
            // Error silencioso internamente
        }
    }

    private fun registerWatchTime(channelName: String) {
        val endTimeMillis = System.currentTimeMillis()
        // Integer division truncates, e.g. 59,999 ms gives 59 seconds; anything under 1000 ms
        // gives 0 and records nothing.
        val durationSeconds = (endTimeMillis - startTimeMillis) / 1000
        
        if (durationSeconds <= 0 || channelName.isBlank()) return

        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous"
        val db = FirebaseFirestore.getInstance()

        // Sumar tiempo al contador de tiempo de la cuenta general
        val globalStatsRef = db.collection("channel_stats").document(channelName.replace("/", "_"))
        // Adds to the same channel_stats document that holds totalViews.
        globalStatsRef.set(mapOf("totalWatchTimeSeconds" to FieldValue.increment(durationSeconds)), SetOptions.merge())

        // Sumar a la sub-carpeta del usuario
        if (uid != "anonymous") {
            val userStatsRef = db.collection("users").document(uid).collection("user_channel_stats").document(channelName.replace("/", "_"))
            // Per-user total uses the field name watchTimeSeconds, not totalWatchTimeSeconds.
            userStatsRef.set(mapOf("watchTimeSeconds" to FieldValue.increment(durationSeconds)), SetOptions.merge())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The startTimeMillis check skips recording when onCreate never set the start time.
        if (channelName.isNotBlank() && startTimeMillis > 0L) {
            registerWatchTime(channelName)
        }
        // Frees the player's decoders and network resources; the null keeps later lifecycle calls
        // from touching a released player.
        player?.release()
        player = null
    }

    override fun onPause() {
        super.onPause()
        // Playback stops whenever the activity leaves the foreground; onResume restarts it.
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }
}
