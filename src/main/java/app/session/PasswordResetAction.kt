/*
 * Starts a Firebase password-reset e-mail from the account screen. The loading overlay stays
 * visible while the request runs, and a toast reports the outcome.
 */
package app.session

import android.view.View
import android.widget.Toast
import com.example.allieplus.AccountActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * Sends a password reset e-mail for the account shown in AccountActivity.
 */
internal class PasswordResetAction(
    private val email: String,
    private val activity: AccountActivity
) : () -> Unit{
    override operator fun invoke() {
            // A blank e-mail returns before the overlay is shown, so nothing visible happens.
            if (email.isBlank()) return
            activity.loadingOverlay.visibility = View.VISIBLE
            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnSuccessListener {
                    // Both listeners hide the overlay, so it is removed whether the request
                    // succeeds or fails.
                    activity.loadingOverlay.visibility = View.GONE
                    Toast.makeText(activity, "Enlace de recuperación enviado.", Toast.LENGTH_LONG).show()
                }
                .addOnFailureListener { e ->
                    activity.loadingOverlay.visibility = View.GONE
                    // The exception's message is included so the toast states why sending failed.
                    Toast.makeText(activity, "Error al enviar correo: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
        }
}
