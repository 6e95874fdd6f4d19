/*
 * Handles the result of an account action on AccountActivity. In either mode the loading overlay
 * is hidden first; mode 0 then shows a toast for the email result, and any other mode ends the
 * session and restarts at the login screen.
 */
package app.session

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.example.allieplus.AccountActivity
import com.example.allieplus.LoginActivity

/**
 * mode 0 expects an AccessState. Any other mode ignores result and treats the call as a finished
 * logout.
 */
class AccountCallback(val activity: AccountActivity, val mode: Int) : (Any) -> Unit {
    override fun invoke(result: Any) {
        when (mode) {
        0 -> {
            // The cast throws ClassCastException if mode 0 receives anything other than an
            // AccessState.
            val emailResult = result as AccessState
            activity.loadingOverlay.visibility = View.GONE
            when (emailResult) {
                is EmptyState -> {
                    Toast.makeText(activity, "Se envió el correo exitosamente.", Toast.LENGTH_LONG).show()
                }

                is ErrorState -> {
                    Toast.makeText(activity, "Error: ${emailResult.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
            else -> {
                activity.loadingOverlay.visibility = View.GONE
                Toast.makeText(
                    activity, "Dispositivo liberado y sesión cerrada",
                        Toast.LENGTH_SHORT
                ).show()

                // Redirigir a Login
                val intent = Intent(activity, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back from
                // login cannot return to the account screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
