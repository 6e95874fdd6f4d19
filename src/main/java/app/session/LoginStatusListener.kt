package app.session

import android.graphics.Color
import android.view.View
import androidx.core.app.f_2
import com.example.allieplus.LoginActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Firestore listener for login status updates.
 * When status changes to "approved", signs the user in with the custom token;
 * when it changes to "expired", schedules a new code.
 */
internal class LoginStatusListener(
    private val activity: LoginActivity,
    private val uid: String
) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            // On error the listener stops, so the error is shown in the status text.
            if (error != null) {
                activity.qrStatusText?.text = "Error: ${error.localizedMessage}"
                activity.qrStatusText?.setTextColor(Color.RED)
                return
            }

            if (snapshot != null && snapshot.exists()) {
                // A missing status counts as "pending", which matches neither branch, so nothing
                // happens.
                val status = snapshot.getString("status") ?: "pending"
                val customToken = snapshot.getString("customToken") ?: ""

                // An approved status without a token is ignored until a later snapshot carries
                // one.
                if (status == "approved" && customToken.isNotBlank()) {
                    activity.qrStatusText?.text = "¡Aprobado! Iniciando sesión..."
                    activity.qrStatusText?.setTextColor(Color.parseColor("#30D158"))
                    activity.qrProgressBar?.visibility = View.VISIBLE

                    // Removed before signing in so later snapshots cannot start a second sign-in.
                    activity.qrListener?.remove()
                    activity.qrListener = null

                    // Sign in with the custom token
                    FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                        .addOnSuccessListener(f_2(AuthResultDispatcher(activity, uid, 2), 19))
                        .addOnFailureListener { e ->
                            activity.qrProgressBar?.visibility = View.GONE
                            activity.qrStatusText?.text = "Error al vincular: ${e.localizedMessage}"
                            activity.qrStatusText?.setTextColor(Color.RED)
                        }
                    return
                }

                if (status == "expired") {
                    activity.qrStatusText?.text = "Código vencido. Regenerando..."
                    activity.qrStatusText?.setTextColor(Color.RED)
                    // Waits 2 s so the expired message stays visible before the flow restarts.
                    activity.mainHandler.postDelayed({ activity.startQrGeneration() }, 2000)
                }
            }
        }
}
