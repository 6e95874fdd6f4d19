/*
 * Handles the three login-screen buttons, picked by mode: 0 signs in through Firebase Auth with
 * the typed e-mail and password, 1 opens the forgot-password screen, and any other value opens
 * registration. Sign-in outcomes reach a LoginResultHandler in mode 0, which decides where to go
 * next.
 */
package app.session

import android.content.Intent
import android.view.View
import androidx.core.app.f_2
import com.example.allieplus.ForgotPasswordActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.RegisterActivity
import com.google.firebase.auth.FirebaseAuth

class LoginClickListener(private val activity: LoginActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Sign in with e-mail and password
                val email = activity.editEmail.text.toString().trim()
                val pass = activity.editPass.text.toString().trim()
                // Validation errors go through the same handler as Firebase failures, so the
                // status text and loading state are updated in one place.
                val callback = LoginResultHandler(activity, 0)

                // Loading starts before validation; the handler's ErrorState branch turns it off
                // again.
                activity.setLoading(true)
                activity.textStatus.visibility = View.GONE

                // Checked after trimming, so a password of only spaces counts as empty and no
                // network call is made.
                if (email.isBlank() || pass.isBlank()) {
                    callback.invoke(ErrorState("Por favor, ingresa correo y contraseña."))
                    return
                }

                // Success goes through ResultHandler before reaching the callback. Failure
                // goes straight to the callback.
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass)
                    .addOnSuccessListener(f_2(ResultHandler(callback, 0), 19))
                    .addOnFailureListener(f_2(callback, 20))
            }
            1 -> {
                // FORGOT PASSWORD
                val intent = Intent(activity, ForgotPasswordActivity::class.java)
                activity.startActivity(intent)
            }
            else -> {
                // Opens the registration screen
                val intent = Intent(activity, RegisterActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}
