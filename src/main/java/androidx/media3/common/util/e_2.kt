/*
 * On run, fills LoginActivity's QR views and subscribes to the session's document, handing each
 * snapshot to LoginStatusListener. It touches views, so it is meant to run on the main thread.
 */
package androidx.media3.common.util

import android.graphics.Bitmap
import android.view.View
import app.session.LoginStatusListener
import com.example.allieplus.LoginActivity
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Kind 11: shows a backend QR session on LoginActivity (its bitmap and code) and watches that
 * session's document in tv_qr_codes with LoginStatusListener.
 */
class e_2(@JvmField val target: Any, @JvmField val bitmap: Bitmap?, @JvmField val sessionId: String, @JvmField val kind: Int) : Runnable {
    override fun run() {
        val activity = target as LoginActivity
        activity.qrProgressBar?.visibility = View.GONE
        activity.qrCodeImage?.setImageBitmap(bitmap)
        activity.qrCodeText?.text = sessionId
        activity.qrStatusText?.text = "Esperando autenticación..."
        // Removing the previous registration first leaves one listener per activity, so an older
        // session stops reporting once a new code is shown.
        activity.qrListener?.remove()
        activity.qrListener = FirebaseFirestore.getInstance().collection("tv_qr_codes").document(sessionId)
            .addSnapshotListener(LoginStatusListener(activity, sessionId))
    }
}
