/*
 * Reads the whole channels collection once. A success goes to AuthResultDispatcher kind 1 together
 * with done, and a failure is logged before calling done itself.
 */
package com.example.allieplus

import android.util.Log
import app.session.AuthResultDispatcher

/**
 * Reads the `channels` collection into the local cache; [done] runs once the read ends either way.
 */
class ChannelRepository {
    fun loadChannels(context: SplashActivity, done: () -> Unit) {
        com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("channels")
            .get()
            .addOnSuccessListener { AuthResultDispatcher(context, done, 1).invoke(it) }
            .addOnFailureListener { e ->
                Log.e("ChannelRepository", "Error al consultar 'channels': ${e.localizedMessage}")
                // Calling done here keeps the caller from waiting forever when the read fails.
                done()
            }
    }
}
